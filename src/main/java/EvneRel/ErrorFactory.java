/*
 * Static helper that passes the code, format and arguments on to Messages.createException; the
 * private constructor keeps it from being instantiated.
 */
package EvneRel;

final class ErrorFactory {
    private ErrorFactory() {
    }

    /** An error with the code and the message formatted from its arguments. */
    static SchemaException create(String code, String format, Object... args) {
        return Messages.createException(code, format, args);
    }
}
