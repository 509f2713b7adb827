/*
 * Subclasses for each statement kind fill in the table name and WHERE; getStatementType tells them
 * apart.
 */
package EvneRel;

/**
 * A parsed query: its table, its columns and its WHERE condition.
 */
public abstract class QueryExpression {
    protected String tableName;
    /**
     * Final and created here, so getColumns never returns null and all callers share this one
     * instance.
     */
    protected final ColumnList columns = new ColumnList();
    protected FilterExpression where;

    public String getTableName() {
        return tableName;
    }

    /** The selected columns of a SELECT, the columns set by an INSERT or UPDATE. */
    public ColumnList getColumns() {
        return columns;
    }

    public FilterExpression getWhere() {
        return where;
    }

    /**
     * Replaces the WHERE; a null WHERE means createReader asks no filter check.
     */
    public void setWhere(FilterExpression where) {
        this.where = where;
    }

    public abstract StatementType getStatementType();
}
