/*
 * One row of named text values kept in insertion order. Its getters differ only in name.
 */
package EvneRel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of named text values: a result row, a column's or a table's description. get,
 * getValue, getAttribute and getProperty all read the same values.
 */
public class MetadataRow {
    /**
     * LinkedHashMap keeps names in the order they were first set; setting a name again replaces
     * its value without moving it.
     */
    protected final Map<String, String> values = new LinkedHashMap<>();

    public String get(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public String getAttribute(String name) {
        return values.get(name);
    }

    public String getProperty(String name) {
        return values.get(name);
    }

    /**
     * Returns the live map, so changes made through it show in every getter.
     */
    public Map<String, String> getValues() {
        return values;
    }
}
