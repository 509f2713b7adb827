/*
 * Pairs an input table with a list of finished output rows. Readers use getObject or getString,
 * writers fill the current row with set, and endRow commits that row and starts a fresh one.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A request and its response: the inputs and objects it was given (kept in the table handed to
 * it) and the rows written to it with set and endRow.
 */
public class ColumnRecord {
    /**
     * Held as given, so put also changes the caller's table, which is how DataProvider's
     * parameters gain the connection and query entries.
     */
    private final Hashtable<String, Object> inputs;
    private final List<MetadataRow> rows = new ArrayList<>();
    private MetadataRow current = new MetadataRow();

    public ColumnRecord() {
        this(new Hashtable<>());
    }

    public ColumnRecord(Hashtable<String, Object> inputs) {
        this.inputs = inputs;
    }

    public Object getObject(String name) {
        return inputs.get(name);
    }

    public String getString(String name) {
        Object value = inputs.get(name);
        // A non-string input comes back through toString, and a missing name gives null.
        return value == null ? null : value.toString();
    }

    public void put(String name, Object value) {
        inputs.put(name, value);
    }

    /** Sets a value of the row being written. */
    public void set(String name, String value) {
        current.set(name, value);
    }

    /** Ends the row being written. */
    public void endRow() {
        rows.add(current);
        current = new MetadataRow();
    }

    /** Drops the values of the row being written. */
    public void clearRow() {
        // Values set since the last endRow are dropped, and no row is added.
        current = new MetadataRow();
    }

    public List<MetadataRow> getRows() {
        return rows;
    }
}
