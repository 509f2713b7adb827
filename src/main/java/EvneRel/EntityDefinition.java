/*
 * Immutable pair of an entity's name and its TableDefinition, both set once in the constructor and
 * read through getters.
 */
package EvneRel;

/**
 * The entity a query reads: its name and its table.
 */
public class EntityDefinition {
    private final String name;
    private final TableDefinition table;

    public EntityDefinition(String name, TableDefinition table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public TableDefinition getTable() {
        return table;
    }
}
