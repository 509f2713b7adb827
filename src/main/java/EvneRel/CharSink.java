package EvneRel;

/**
 * A char-based sink.
 *
 */
public interface CharSink {
    /**
     * Writes len chars of cbuf from off. Implementations may throw any Exception.
     */
    void write(char[] cbuf, int off, int len) throws Exception;
}
