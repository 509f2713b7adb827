/*
 * Runtime error type carrying a numeric code beside its message.
 */
package EvneRel;

/**
 * Unchecked error of the stream and byte code, carrying a numeric code.
 */
public class StreamException extends RuntimeException {
    private final int code;

    public StreamException(int code, String message) {
        super(message);
        this.code = code;
    }

    public StreamException(Exception cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public StreamException(Exception cause) {
        // Wrapping keeps the code of a StreamException cause and uses 0 for any other cause; the
        // message comes from describe, so a cause without a message still gives its class name.
        this(cause, cause instanceof StreamException ? ((StreamException) cause).code : 0, describe(cause));
    }

    public int getCode() {
        return code;
    }

    /**
     * The message of an exception, or its class name when it has none.
     */
    public static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
