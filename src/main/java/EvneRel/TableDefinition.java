/*
 * Immutable table name with catalog and schema; any part may be null, as when a query gives only
 * the table.
 */
package EvneRel;

/**
 * A table by catalog, schema and name.
 */
public class TableDefinition {
    private final String catalog;
    private final String schema;
    private final String name;

    public TableDefinition(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }
}
