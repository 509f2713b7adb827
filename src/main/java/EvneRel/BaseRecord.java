package EvneRel;

/**
 * Base of the small value records; a copy is a field-by-field clone.
 */
public abstract class BaseRecord implements Cloneable {
}
