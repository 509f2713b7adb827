/*
 * Pairs statement text with positional values; the executor reads parameter i for the '?' numbered
 * i, counted from 0.
 */
package EvneRel;

/**
 * SQL text and the values of its '?' parameters, in order.
 */
public class SqlCommand {
    private final String text;
    private final Object[] parameters;

    public SqlCommand(String text, Object... parameters) {
        this.text = text;
        this.parameters = parameters;
    }

    public String getText() {
        return text;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
