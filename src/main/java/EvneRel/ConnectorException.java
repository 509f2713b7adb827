/*
 * Wraps any exception as a SchemaException with code "500", taking its message from
 * StringUtils.getMessage and keeping the cause.
 */
package EvneRel;

/**
 * A failure of the connector wrapped as a SchemaException.
 */
public class ConnectorException extends SchemaException {
    public ConnectorException(Exception cause) {
        super("500", StringUtils.getMessage(cause), cause);
    }
}
