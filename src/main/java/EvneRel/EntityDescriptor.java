/*
 * Reads the "name" value of a table-list row through the MetadataRow map; other attributes are
 * read with get.
 */
package EvneRel;

/**
 * A table or view of the table list: its name and attributes ("entity", "type",
 * "other:TableHref", ...).
 */
public class EntityDescriptor extends MetadataRow {
    public String getName() {
        return get("name");
    }
}
