/*
 * An immutable pair handed to PushdownEvaluator.createReader, which reads the SELECT and the
 * connection from it.
 */
package EvneRel;

/**
 * The statement a query runs, and the connection it runs on.
 */
public class QueryContext {
    private final SqlStatement statement;
    private final ConnectionProperties connection;

    /**
     * Without a connection, getConnection returns null.
     */
    public QueryContext(SqlStatement statement) {
        this(statement, null);
    }

    /**
     * Both values are kept as given, without checks.
     */
    public QueryContext(SqlStatement statement, ConnectionProperties connection) {
        this.statement = statement;
        this.connection = connection;
    }

    public ConnectionProperties getConnection() {
        return connection;
    }

    public SqlStatement getStatement() {
        return statement;
    }
}
