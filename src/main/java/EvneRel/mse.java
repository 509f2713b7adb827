package EvneRel;

/**
 * String helpers of the short-named runtime.
 */
final class mse {
    private mse() {
    }

    /** True when s is null or empty. */
    static boolean H(String s) {
        return s == null || s.isEmpty();
    }

    /** The format with each {i} replaced by args[i], as they are. */
    static String d(String format, String[] args) {
        for (int i = 0; i < args.length; i++) {
            format = format.replace("{" + i + "}", args[i]);
        }
        return format;
    }

    /** A name escaped for double quotes: each '"' doubled. */
    static String D(String name) {
        return name.replace("\"", "\"\"");
    }
}
