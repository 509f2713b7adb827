/*
 * Two static helpers on a class that can't be instantiated: a blank-text test, and joining a path
 * and a name with the platform's separator through File.
 */
package EvneRel;

import java.io.File;

/**
 * Path and text helpers.
 */
final class vrb {
    private vrb() {
    }

    /** True when the text is null or blank. */
    static boolean a(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The path joined with a name. */
    static String c(String path, String name) {
        return new File(path, name).getPath();
    }
}
