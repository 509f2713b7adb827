/*
 * Wraps one literal value; asString gives the default for null and toString otherwise, so 5L
 * becomes "5".
 */
package EvneRel;

/**
 * The value of a literal: a String, a Number or null.
 */
public class SqlValue {
    private final Object value;

    public SqlValue(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    public String asString(String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
