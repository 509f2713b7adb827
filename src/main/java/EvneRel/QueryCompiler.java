/*
 * compile hands the SQL to SqlStatement.parse and returns that statement's query.
 */
package EvneRel;

/**
 * Turns SQL text into a parsed query.
 */
class QueryCompiler {
    QueryExpression compile(String sql) throws SchemaException {
        return SqlStatement.parse(sql).getQuery();
    }
}
