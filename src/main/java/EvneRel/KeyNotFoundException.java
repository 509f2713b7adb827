/*
 * A SchemaException whose code is always "404" and which carries only the message.
 */
package EvneRel;

/**
 * A key or resource that is not there.
 */
public class KeyNotFoundException extends SchemaException {
    public KeyNotFoundException(String message) {
        super("404", message);
    }
}
