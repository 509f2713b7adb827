/*
 * Thin layer over TextBuffer for path text: setPath replaces it, truncate keeps a range and build
 * reads it back.
 */
package EvneRel;

/**
 * Builds a '/' path by editing its text.
 */
class PathBuilder extends TextBuffer {
    void setPath(String path) {
        assign(path);
    }

    /** Keeps only the characters from start up to end. */
    void truncate(int start, int end) {
        retain(start, end);
    }

    String build() {
        return getValue();
    }
}
