/*
 * The same three parts, with getTable returning the plain table name.
 */
package EvneRel;

/**
 * A table as a query names it.
 */
public class TableIdentifier extends TableDefinition {
    public TableIdentifier(String catalog, String schema, String table) {
        super(catalog, schema, table);
    }

    public String getTable() {
        return getName();
    }
}
