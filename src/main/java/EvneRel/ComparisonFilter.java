/*
 * Holds one WHERE comparison: an operator with left and right operands. For IN, a value list or a
 * subquery takes the place of the right operand.
 */
package EvneRel;

import java.util.List;

/**
 * A comparison of two operands. IN has no right operand: it holds a list of values or a subquery.
 */
public class ComparisonFilter extends FilterExpression {
    private final ComparisonOperator operator;
    private final SelectItem left;
    private final SelectItem right;
    private final List<SelectItem> values;
    private final SelectQuery subquery;

    /**
     * The public form for two-operand comparisons; values and subquery stay null.
     */
    public ComparisonFilter(ComparisonOperator operator, SelectItem left, SelectItem right) {
        this(operator, left, right, null, null);
    }

    /**
     * The package-level form, which also takes the IN value list or subquery.
     */
    ComparisonFilter(ComparisonOperator operator, SelectItem left, SelectItem right, List<SelectItem> values,
            SelectQuery subquery) {
        this.operator = operator;
        this.left = left;
        this.right = right;
        this.values = values;
        this.subquery = subquery;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public SelectItem getLeft() {
        return left;
    }

    public SelectItem getRight() {
        return right;
    }

    /** The values of IN (...), or null. */
    public List<SelectItem> getValues() {
        return values;
    }

    /** The subquery of IN (SELECT ...), or null. */
    public SelectQuery getSubquery() {
        return subquery;
    }

    /** The column compared: the left operand's when it is a column, else the right one's. */
    public String getColumnName() {
        // The left operand wins when both are columns, so a = b gives a; when neither is a column,
        // as in 1 = 2, the result is null.
        if (left instanceof ColumnRef) {
            return left.getName();
        }
        return right instanceof ColumnRef ? right.getName() : null;
    }
}
