/*
 * Carries the table, name, type and flag fields that the schema builder reads, with extra named
 * values kept by MetadataRow.
 */
package EvneRel;

/**
 * A column of a table as the schema builder describes it; its row values are its properties.
 */
public class ColumnDefinition extends MetadataRow {
    public String tableName;
    public String columnName;
    public String schemaName;
    public String typeName;
    public int sqlType;
    public boolean isKeyColumn;
    public boolean generatedInDb;
    public boolean isDbGenerated;
    public boolean isSystemField;
}
