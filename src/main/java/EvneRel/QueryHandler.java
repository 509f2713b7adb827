/*
 * open is the single entry point, and its failures surface as SchemaException.
 */
package EvneRel;

/**
 * Runs a query for the request held in a record and writes its rows to the record.
 */
public interface QueryHandler {
    void open(ColumnRecord record) throws SchemaException;
}
