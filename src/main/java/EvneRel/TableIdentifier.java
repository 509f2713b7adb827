package EvneRel;

/**
 * A table as a query names it.
 */
public class TableIdentifier {
    private final String catalog;
    private final String schema;
    private final String table;

    public TableIdentifier(String catalog, String schema, String table) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }
}
