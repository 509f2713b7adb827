/*
 * Builds a request record over the caller's parameter table and adds the connection and a
 * QueryRequest for the table. It runs the query's open on that record and returns the rows written
 * to it as a ResponsePage.
 */
package EvneRel;

import java.util.Hashtable;

/**
 * Fetches pages of a table from the service: each call runs Office365Query for the table with
 * the given inputs ("statement": the SELECT; "rows@next": a continuation URL) and the connection.
 */
class DataProvider {
    ResponsePage execute(ConnectionProperties connection, String table, Hashtable<String, Object> parameters)
            throws SchemaException {
        // The record wraps parameters itself, so the connection and query entries are also left in
        // the caller's table.
        ColumnRecord record = new ColumnRecord(parameters);
        record.put("connection", connection);
        TableDefinition definition = new TableDefinition(DataConnection.CATALOG, DataConnection.CATALOG, table);
        record.put("query", new QueryRequest(new EntityDefinition(table, definition),
                (SelectQuery) parameters.get("statement")));
        new Office365Query().open(record);
        return new ResponsePage(record.getRows());
    }
}
