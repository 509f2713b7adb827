/*
 * Small static helpers for strings, Base64, bytes and file names, used by the short-named runtime.
 */
package EvneRel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers of the short-named runtime.
 */
final class mse {
    private mse() {
    }

    /** True when s is null or empty. */
    static boolean H(String s) {
        return StringUtils.isEmpty(s);
    }

    /** The format with each {i} replaced by args[i], as they are. */
    static String d(String format, String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Plain text replacement, so other braces in the format are left alone; e.g. "{0}-{1}"
            // with [a, b] gives "a-b".
            format = format.replace("{" + i + "}", args[i]);
        }
        return format;
    }

    /** A name escaped for double quotes: each '"' doubled. */
    static String D(String name) {
        return name.replace("\"", "\"\"");
    }

    static boolean j(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    /** The value as a boolean (true, yes, 1), or the default when it is empty. */
    static boolean c(String value, boolean defaultValue) {
        // Only an empty value takes the default; any other text that does not read as true yields
        // false.
        return H(value) ? defaultValue : StringUtils.toBoolean(value, false);
    }

    /** Base64 text decoded. */
    static byte[] ae(String base64) {
        // Null decodes as empty text and gives an empty array, while malformed Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(base64 == null ? "" : base64);
    }

    /** Bytes as Base64 text. */
    static String i(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Bytes as UTF-8 text. */
    static String g(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    static InputStream h(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /** Whether a file is at the path. */
    static boolean n(String path) {
        return new File(path).exists();
    }

    /** The file name without its extension. */
    static String q(String name) throws IOException {
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not an extension, so ".profile" stays whole, while "a.tar.gz" gives
        // "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension of the file name with its dot, or "". */
    static String m(String name) throws IOException {
        int dot = name.lastIndexOf('.');
        // Matches q: "a.tar.gz" gives ".gz" and ".profile" gives "".
        return dot > 0 ? name.substring(dot) : "";
    }
}
