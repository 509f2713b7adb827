/*
 * Subclasses call initialize with the request record first; it supplies the connection for the
 * fetch and the record that column rows go to. processMetadata then fetches and parses $metadata
 * and passes each container set to emitEntity. emitEntity gathers property columns and
 * complex-field columns into a list and lets completeColumns mark keys. It then writes each column
 * through emitColumn, which skips names already written by this builder.
 */
package EvneRel;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Builds column rows from the service's $metadata: processMetadata reads the document and emits
 * the entity type of each entity set of its container, then the custom tables. A table's columns
 * are its type's properties (collections flagged other:iscollection) and its complex-typed
 * properties' fields (named property_field), each written once per table by emitColumn.
 */
abstract class BaseSchemaBuilder implements SchemaBuilder {
    protected ColumnRecord record;
    protected DataConnection dataSource;
    protected Object connector;
    /**
     * Column names written so far, kept for the builder's life; emitColumn writes only names that
     * are not yet in it.
     */
    protected final Set<String> emittedColumns = new HashSet<>();
    protected boolean cacheEnabled;
    protected boolean supportsPaging;
    protected boolean supportsFilter;
    protected boolean supportsOrderBy;
    protected boolean supportsSearch;
    protected boolean readOnly;

    /**
     * Must run before processMetadata and emitColumn, because they use dataSource and record,
     * which stay null until then.
     */
    protected void initialize(ColumnRecord r) {
        record = r;
        dataSource = (DataConnection) r.getObject("connection");
        connector = r.getObject("connector");
    }

    protected void processMetadata(ColumnRecord r) throws SchemaException {
        // The URL is the base URL last registered with ConnectorRegistry, followed by $metadata.
        SchemaDocument doc = SchemaDocument.parse(RestQueryBase.fetch(ConnectorRegistry.baseUrl + "$metadata", dataSource));
        // set[0] is the table name and set[1] the type name. The type is looked up in every
        // schema, so emitEntity runs once for each schema that defines it.
        for (String[] set : doc.containerSets) {
            for (EntitySet schema : doc.entitySets) {
                EntityType et = schema.entityTypes.get(set[1]);
                if (et != null) {
                    emitEntity(doc, r, set[0], et, schema, null, et.name);
                }
            }
        }
        // Custom tables come after all entity sets; the default implementation below adds none.
        addCustomTables(doc, r);
    }

    protected void addCustomTables(SchemaDocument doc, ColumnRecord r) throws SchemaException {
    }

    /** Writes the columns of the entity type as the table operationName. */
    protected void emitEntity(SchemaDocument doc, ColumnRecord r, String operationName, EntityType et, EntitySet entitySet,
            QueryContext qc, String instancePrefix) throws SchemaException {
        List<ColumnDefinition> columns = new ArrayList<>();
        // Each walk gets a fresh seen table, so a name repeated across walks is only caught later
        // by emittedColumns.
        collectColumns(columns, doc, operationName, et, null, "", "", true, operationName, new Hashtable<>(), instancePrefix);
        for (EntityInstance ei : et.entityInstances) {
            collectInstanceColumns(columns, doc, operationName, et, ei, "", "", true, operationName, new Hashtable<>(), instancePrefix);
        }
        // sourceTable and tableName are both operationName here, so completeColumns only marks
        // keys.
        completeColumns(doc, operationName, et, operationName, columns, et);
        for (ColumnDefinition cd : columns) {
            emitColumn(cd);
        }
    }

    /**
     * Adds a column for each property of the type, named namePrefix + property, to tableName;
     * collections only when includeCollections; names already in seen are left out.
     */
    protected void collectColumns(List<ColumnDefinition> columns, SchemaDocument doc, String sourceTable, EntityType et,
            EntityInstance ei, String namePrefix, String pathPrefix, boolean includeCollections, String tableName,
            Hashtable<String, Boolean> seen, String instancePrefix) {
        for (EntityProperty p : et.properties) {
            boolean collection = p.type.startsWith("Collection(");
            // The collection test comes first, so a skipped collection never enters seen. seen.put
            // returns the old value, so a second property with the same name is dropped.
            if ((collection && !includeCollections) || seen.put(namePrefix + p.name, true) != null) {
                continue;
            }
            ColumnDefinition cd = new ColumnDefinition();
            cd.tableName = tableName;
            cd.columnName = namePrefix + p.name;
            cd.typeName = DataTypeMapper.typeName(p.type);
            cd.sqlType = DataTypeMapper.mapType(p.type);
            // The internal name grows from pathPrefix and the column name from namePrefix; both
            // gain the same segments in collectInstanceColumns.
            cd.set("other:internalcolumnname", pathPrefix + p.name);
            cd.set("other:datasourcedatatype", p.type);
            if (collection) {
                cd.set("other:iscollection", "true");
            }
            columns.add(cd);
        }
    }

    /** Adds the fields of a complex-typed property, named property_field, nested ones further. */
    protected void collectInstanceColumns(List<ColumnDefinition> columns, SchemaDocument doc, String sourceTable,
            EntityType et, EntityInstance ei, String namePrefix, String pathPrefix, boolean includeCollections,
            String tableName, Hashtable<String, Boolean> seen, String instancePrefix) {
        EntityType complex = doc.complexTypes.get(ei.type);
        // Nested instances extend the prefix, so address holding geo holding lat yields
        // address_geo_lat.
        String name = namePrefix + ei.name + "_";
        String path = pathPrefix + ei.name + "_";
        collectColumns(columns, doc, sourceTable, complex, ei, name, path, includeCollections, tableName, seen, instancePrefix);
        for (EntityInstance inner : complex.entityInstances) {
            collectInstanceColumns(columns, doc, sourceTable, complex, inner, name, path, includeCollections, tableName,
                    seen, instancePrefix);
        }
    }

    /**
     * Marks the type's key columns; a table other than sourceTable (one read through it) also
     * gets the parent's key as sourceTable_key.
     */
    protected void completeColumns(SchemaDocument doc, String sourceTable, EntityType et, String tableName,
            List<ColumnDefinition> columns, EntityType parentType) {
        for (ColumnDefinition cd : columns) {
            // Keys match the column's full name, so a prefixed instance column is a key only if a
            // key has exactly that name.
            cd.isKeyColumn = et.keys.contains(cd.columnName);
        }
        if (!sourceTable.equals(tableName)) {
            for (String key : parentType.keys) {
                ColumnDefinition cd = new ColumnDefinition();
                cd.tableName = tableName;
                cd.columnName = sourceTable + "_" + key;
                cd.typeName = "string";
                cd.sqlType = Types.VARCHAR;
                cd.set("other:internalcolumnname", sourceTable + "_" + key);
                // Each parent key is inserted at index 0, so keys [a, b] with sourceTable S give a
                // list starting S_b, S_a. For example, users with key id gives a text column
                // users_id.
                columns.add(0, cd);
            }
        }
    }

    /** Writes one column row, once per column name of a table. */
    protected void emitColumn(ColumnDefinition cd) throws SchemaException {
        if (!emittedColumns.add(cd.columnName)) {
            return;
        }
        // The definition's own values go in first, so the fixed names set below override any value
        // of the same name.
        for (java.util.Map.Entry<String, String> e : cd.getValues().entrySet()) {
            record.set(e.getKey(), e.getValue());
        }
        record.set("columnname", cd.columnName);
        record.set("TableName", cd.tableName);
        record.set("iskey", String.valueOf(cd.isKeyColumn));
        // DataTypeName is the JDBC name of sqlType, such as VARCHAR, not typeName.
        record.set("DataTypeName", getTypeName(cd.sqlType));
        record.set("BaseCatalogName", dataSource.getCatalog());
        record.set("BaseSchemaName", cd.schemaName != null ? cd.schemaName : dataSource.getSchema());
        record.endRow();
    }

    /** The JDBC name of a java.sql.Types value. */
    protected String getTypeName(int sqlType) {
        // JDBCType.valueOf throws IllegalArgumentException for a code outside java.sql.Types.
        return JDBCType.valueOf(sqlType).getName();
    }
}
