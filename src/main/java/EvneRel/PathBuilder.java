package EvneRel;

/**
 * Builds a '/' path by editing its text.
 */
class PathBuilder {
    private final StringBuilder text = new StringBuilder();

    void setPath(String path) {
        text.setLength(0);
        text.append(path);
    }

    /** Keeps only the characters from start up to end. */
    void truncate(int start, int end) {
        text.setLength(end);
        text.delete(0, start);
    }

    int lastIndexOf(char c) {
        return text.lastIndexOf(String.valueOf(c));
    }

    void append(String s) {
        text.append(s);
    }

    String build() {
        return text.toString();
    }
}
