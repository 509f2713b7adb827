/*
 * Resolves connection settings, table-list entries and per-table columns for the rest of the
 * connector. Table lookups always read DataConnection.readTableList afresh and match names in any
 * case; getTableMetadata and getTableDefinition both go through findTable. Column lookups run the
 * schema builder only on the first call per connection and keep its rows on the connection, so
 * later calls for any table reuse them. Paging progress is kept on the connection's attributes as
 * well.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Lookups over the connection: filter values, tables of the table list and their columns.
 */
final class PropertyUtils {
    private PropertyUtils() {
    }

    /** The value the filter gives the column (see Office365Query.findFilterValue). */
    static String getFilterValue(FilterExpression filter, String column) {
        // Only delegates, so the rules for what counts as the filter's value for a column are
        // those of Office365Query.findFilterValue.
        return Office365Query.findFilterValue(filter, column);
    }

    /** A setting by name in any case. */
    static Object getValue(Properties properties, String name) {
        // A linear scan where the first case-insensitive key match wins; null when no key matches.
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey().toString())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * The table or view of the table list with that name (any case), its href made absolute on
     * the base URL; null, or with required a SchemaException, when there is none.
     */
    static EntityDescriptor findTable(ColumnRecord record, String name, boolean required) throws SchemaException {
        for (EntityDescriptor d : DataConnection.readTableList()) {
            if (d.getName().equalsIgnoreCase(name)) {
                // Only entries that carry an href get ConnectorRegistry.baseUrl put in front of
                // it, by plain string joining with no separator added.
                if (d.get("other:TableHref") != null) {
                    d.set("other:TableHref", ConnectorRegistry.baseUrl + d.get("other:TableHref"));
                }
                return d;
            }
        }
        // The exception carries "404" as its code.
        if (required) {
            throw new SchemaException("404", "Table " + name + " is not in the table list.");
        }
        return null;
    }

    /**
     * The columns that the schema builder gives the table for the record's connection; the
     * schema is built once a connection and kept in its "schemarows" attribute.
     */
    @SuppressWarnings("unchecked")
    static List<ColumnDefinition> findColumns(ColumnRecord record, String catalog, String schema, String table)
            throws SchemaException {
        ConnectionProperties connection = (ConnectionProperties) record.getObject("connection");
        // A null attribute means the schema has not been built yet for this connection.
        List<MetadataRow> rows = (List<MetadataRow>) connection.getAttribute("schemarows");
        if (rows == null) {
            // The builder gets a fresh record holding only the connection and fills that record's
            // rows.
            ColumnRecord schemaRecord = new ColumnRecord();
            schemaRecord.put("connection", connection);
            new GraphEntitySchemaBuilder().buildSchema(schemaRecord);
            rows = schemaRecord.getRows();
            // Stored on the connection so every later call, for any table, skips the build.
            connection.setAttribute("schemarows", rows);
        }
        List<ColumnDefinition> columns = new ArrayList<>();
        for (MetadataRow row : rows) {
            // Rows match on "TableName" in any case; each match copies the row's whole value map,
            // then takes its names from the "TableName" and "columnname" keys. An empty list comes
            // back when no row matches.
            if (table.equalsIgnoreCase(row.get("TableName"))) {
                ColumnDefinition c = new ColumnDefinition();
                c.getValues().putAll(row.getValues());
                c.tableName = row.get("TableName");
                c.columnName = row.get("columnname");
                columns.add(c);
            }
        }
        return columns;
    }

    /** Keeps the paging progress in the connection's attributes. */
    static void saveProgress(ConnectionProperties props, String nextToken, int rows, long lastFetchTime) {
        Object before = props.getAttribute("progress:rows");
        // The count adds up across calls: 40 stored plus 25 new rows stores 65; with nothing
        // stored it starts from 0.
        props.setAttribute("progress:rows", (before == null ? 0 : (Integer) before) + rows);
        props.setAttribute("progress:lastfetch", lastFetchTime);
        // A null token is stored as an empty string.
        props.setAttribute("progress:nexttoken", nextToken == null ? "" : nextToken);
    }

    /** A table's attributes from the table list; a SchemaException when it is not listed. */
    static EntityDescriptor getTableMetadata(ConnectionProperties properties, String catalog, String schema, String table,
            boolean required, boolean includeColumns) throws SchemaException {
        // The result rests only on the table name and required, looked up through findTable with
        // no record.
        return findTable(null, table, required);
    }

    static TableDefinition getTableDefinition(ConnectionProperties properties, String catalog, String schema, String table)
            throws SchemaException {
        // With required set to true, findTable throws instead of returning null; the definition
        // takes the list's spelling of the name and DataConnection.CATALOG for both catalog and
        // schema.
        return new TableDefinition(DataConnection.CATALOG, DataConnection.CATALOG, findTable(null, table, true).getName());
    }
}
