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
}
