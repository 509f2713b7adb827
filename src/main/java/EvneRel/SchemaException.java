/*
 * Checked error type whose status code travels with its message, set once in either constructor;
 * the parser raises it with "400".
 */
package EvneRel;

/**
 * Checked error of the connector, carrying a status code as a string.
 */
public class SchemaException extends Exception {
    private final String statusCode;

    public SchemaException(String statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public SchemaException(String statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
