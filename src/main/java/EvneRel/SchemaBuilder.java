/*
 * buildSchema fills the given record, and its failures surface as SchemaException.
 */
package EvneRel;

/**
 * Writes the column rows of a connection's tables to a record.
 */
public interface SchemaBuilder {
    void buildSchema(ColumnRecord record) throws SchemaException;

    /** The prefix of the table names it writes. */
    String getPrefix();
}
