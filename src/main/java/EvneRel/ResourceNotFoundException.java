/*
 * Carries only a message; code that catches KeyNotFoundException also catches this.
 */
package EvneRel;

/**
 * The service has no such resource.
 */
public class ResourceNotFoundException extends KeyNotFoundException {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
