/*
 * Reusable wrapper over one StringBuilder, which is cleared or replaced rather than reallocated.
 */
package EvneRel;

/**
 * Text that is built and cut in place.
 */
class TextBuffer {
    private final StringBuilder text = new StringBuilder();

    void clear() {
        text.setLength(0);
    }

    void assign(String value) {
        clear();
        text.append(value);
    }

    void append(String value) {
        text.append(value);
    }

    void appendNumber(long value) {
        text.append(value);
    }

    /** Keeps only the characters from start up to end. */
    void retain(int start, int end) {
        // Truncates first so end still counts from the original start: "abcdef" with retain(1, 4)
        // becomes "abcd", then "bcd".
        text.setLength(end);
        text.delete(0, start);
    }

    int lastIndexOf(char c) {
        return text.lastIndexOf(String.valueOf(c));
    }

    String getValue() {
        return text.toString();
    }
}
