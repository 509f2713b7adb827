/*
 * A query literal whose value is wrapped in a SqlValue. A parameter literal keeps its index and
 * has its value replaced through bind.
 */
package EvneRel;

/**
 * A literal of a query, or a '?' parameter (index from 0) until a value is bound to it.
 */
public class LiteralValue extends SelectItem {
    private SqlValue value;
    private final int parameterIndex;

    public LiteralValue(Object value) {
        // A plain literal gets index -1, which marks it as not a parameter.
        this(value, -1);
    }

    LiteralValue(Object value, int parameterIndex) {
        this.value = new SqlValue(value);
        this.parameterIndex = parameterIndex;
    }

    public SqlValue getValue() {
        return value;
    }

    /** Gives a '?' parameter its value. */
    void bind(Object value) {
        // Wraps the new value in a fresh SqlValue, so a SqlValue obtained from getValue earlier
        // keeps the old value.
        this.value = new SqlValue(value);
    }

    /** The index of the '?' this literal stands for, or -1. */
    public int getParameterIndex() {
        return parameterIndex;
    }

    @Override
    public String getName() {
        // The name is the value's text, with "NULL" passed to asString.
        return value.asString("NULL");
    }
}
