package EvneRel;

/**
 * The statement a query runs.
 */
public class QueryContext {
    private final SqlStatement statement;

    public QueryContext(SqlStatement statement) {
        this.statement = statement;
    }

    public SqlStatement getStatement() {
        return statement;
    }
}
