/*
 * Resolves paths against the application root by replacing a leading ~.
 */
package EvneRel;

/**
 * The application the library runs in, by its root folder.
 */
class luc {
    private final String root;

    luc(String root) {
        this.root = root;
    }

    /** A path of the application: "~" is its root, "~/x" a path under it. */
    String b(String path) {
        // Only the ~ is replaced, so "~/x" with root /app gives /app/x; any other path is returned
        // unchanged.
        return path.startsWith("~") ? root + path.substring(1) : path;
    }
}
