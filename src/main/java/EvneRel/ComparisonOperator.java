/*
 * Lists the SQL comparison operators, each keeping its SQL spelling in sql, such as "<>" for
 * NOT_EQUAL.
 */
package EvneRel;

public enum ComparisonOperator {
    EQUAL("="), NOT_EQUAL("<>"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="),
    IN("IN"), LIKE("LIKE"), IS_NULL("IS NULL"), IS_NOT_NULL("IS NOT NULL");

    final String sql;

    ComparisonOperator(String sql) {
        this.sql = sql;
    }
}
