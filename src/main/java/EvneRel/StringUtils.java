/*
 * Static, stateless string helpers: null-tolerant checks and defaults, literal splitting, wildcard
 * patterns, URL encoding, and loose parsing of booleans and integers.
 */
package EvneRel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * String helpers of the connector.
 */
final class StringUtils {
    private StringUtils() {
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls count as equal; null never equals a string.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static boolean contains(String s, String part, boolean ignoreCase) {
        return s != null && (ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part));
    }

    static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        // False when s is null or shorter than prefix.
        return s != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    static String defaultIfNull(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    /** The parts of s between each occurrence of the separator, taken as plain text. */
    static String[] split(String s, String separator) {
        // String.split drops trailing empty parts: split("a|b||", "|") gives a and b.
        return s.split(Pattern.quote(separator));
    }

    /**
     * The pattern as a regular expression: each any in it stands for any text, each one (unless
     * null) for one character, and the rest for itself.
     */
    static Pattern wildcardPattern(String pattern, String any, String one, int flags) {
        // Pattern.quote wraps the text in \Q...\E; each any closes the quote, inserts .* and
        // reopens it, so "a%c" becomes \Qa\E.*\Qc\E.
        String regex = Pattern.quote(pattern).replace(any, "\\E.*\\Q");
        if (one != null) {
            regex = regex.replace(one, "\\E.\\Q");
        }
        return Pattern.compile(regex, flags);
    }

    static String replaceToken(String s, String token, String value) {
        return s.replace(token, value);
    }

    /** The text encoded for a URL path or query ("%20" for a space). */
    static String urlEncode(String s) {
        // URLEncoder writes + for a space and %2B for a literal plus, so only spaces change.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Lower case, the form names are compared in. */
    static String normalize(String s) {
        return s.toLowerCase();
    }

    /** true, false, yes, no, 1 and 0 in any case; anything else gives the default. */
    static boolean toBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        // Trimmed and lowercased first, so " YES " gives true.
        switch (s.trim().toLowerCase()) {
        case "true": case "yes": case "1":
            return true;
        case "false": case "no": case "0":
            return false;
        default:
            return defaultValue;
        }
    }

    /**
     * A value as "true" or "false": boolean words as they say, an empty JSON collection false, a
     * non-empty one true, anything else the default.
     */
    static String normalizeBoolean(String s, boolean defaultValue) {
        String t = s.trim();
        // Text starting with [ or { counts as a collection: "[]" gives "false", "[1]" gives
        // "true", and "maybe" gives the default.
        boolean collection = t.startsWith("[") || t.startsWith("{");
        boolean empty = t.equals("[]") || t.equals("{}");
        return String.valueOf(collection ? !empty : toBoolean(t, defaultValue));
    }

    static int toInt(String s, int defaultValue) {
        try {
            // Trims before parsing; null or unparseable text, including values beyond int range,
            // gives the default.
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static String getMessage(Throwable e) {
        return e.getMessage() == null ? "" : e.getMessage();
    }

    /** True when e or one of its causes is of the type. */
    static boolean isCausedBy(Throwable e, Class<? extends Throwable> type) {
        // Walks the cause chain, starting with e itself.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
