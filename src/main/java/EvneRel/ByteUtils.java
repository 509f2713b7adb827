/*
 * Converts between bytes and text at one byte per character, copies byte ranges and produces
 * Base64.
 */
package EvneRel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Byte and string conversions; text is ISO-8859-1, one byte a character.
 */
final class ByteUtils {
    private ByteUtils() {
    }

    static String readString(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * Copies b from offset up to offset+length; a range past b's end is padded with zeros, and a
     * negative offset throws.
     */
    static byte[] copyBytes(byte[] b, int offset, int length) {
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    static byte[] toBytes(String s) {
        // Characters above U+00FF are replaced, since ISO-8859-1 cannot encode them.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] encodeBase64(byte[] data, boolean lineBreaks) {
        // MIME encoding breaks lines every 76 characters with CRLF; the basic encoding writes no
        // line breaks.
        return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
    }

    /** The text of ASCII bytes, such as Base64 output. */
    static String toAsciiString(byte[] encoded) {
        return new String(encoded, StandardCharsets.US_ASCII);
    }
}
