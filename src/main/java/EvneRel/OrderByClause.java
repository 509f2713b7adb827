/*
 * Immutable sort key of ORDER BY: a column name and a flag that is true for descending order and
 * false for ascending.
 */
package EvneRel;

/**
 * One ORDER BY column and its direction.
 */
public class OrderByClause {
    private final String column;
    private final boolean descending;

    public OrderByClause(String column, boolean descending) {
        this.column = column;
        this.descending = descending;
    }

    public String getColumn() {
        return column;
    }

    public boolean isDescending() {
        return descending;
    }
}
