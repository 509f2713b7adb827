/*
 * Binary node of a WHERE condition that joins two sub-conditions with AND or OR. Its fields are
 * final, and NavigationHelper walks it through getLeft and getRight, following only AND nodes.
 */
package EvneRel;

public class LogicalFilter extends FilterExpression {
    private final LogicalOperator operator;
    private final FilterExpression left;
    private final FilterExpression right;

    public LogicalFilter(LogicalOperator operator, FilterExpression left, FilterExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public FilterExpression getLeft() {
        return left;
    }

    public FilterExpression getRight() {
        return right;
    }
}
