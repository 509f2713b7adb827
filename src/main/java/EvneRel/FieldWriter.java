/*
 * Formats values into fixed-width fields and writes their bytes to the stream. An IOException from
 * the stream is rethrown as an unchecked StreamException, so callers need no throws clause.
 */
package EvneRel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes fixed-width record fields onto the stream given to it. Text fields are padded with
 * spaces on the right, numbers with zeros on the left; a value wider than its field is refused.
 */
class FieldWriter {
    private final OutputStream out;

    FieldWriter(OutputStream out) {
        this.out = out;
    }

    void write(String value) {
        writeBytes(ByteUtils.toBytes(value));
    }

    void writeField(String value, int width, String fieldName) {
        // The width check counts chars, not the bytes that ByteUtils.toBytes produces.
        if (value.length() > width) {
            throw new StreamException(10, "Field " + fieldName + " is longer than " + width + " characters.");
        }
        // Pads on the right, so "AB" in width 5 becomes "AB" followed by three spaces.
        write(value + " ".repeat(width - value.length()));
    }

    void writeNumber(int value, int width, String fieldName) {
        String digits = Integer.toString(value);
        // Negative values are refused, and so are values with more digits than width. For example,
        // 42 in width 5 is written as 00042, while 123456 in width 5 throws code 10.
        if (value < 0 || digits.length() > width) {
            throw new StreamException(10, "Field " + fieldName + " does not fit " + width + " digits.");
        }
        write("0".repeat(width - digits.length()) + digits);
    }

    void writeBytes(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new StreamException(e);
        }
    }
}
