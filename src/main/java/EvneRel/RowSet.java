/*
 * addRow stores the value arrays as given, and next advances a cursor over them. getValue finds a
 * column by name, ignoring case, and reads it from the current row.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of named columns, read through a cursor.
 */
public class RowSet {
    private final List<String> columns;
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Starts before the first row, so next must be called before getValue.
     */
    private int current = -1;

    public RowSet(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void addRow(Object[] values) {
        rows.add(values);
    }

    /** Moves to the next row; false past the last. */
    public boolean next() {
        return ++current < rows.size();
    }

    /** The value of a column (any case) in the current row, or null. */
    public Object getValue(String column) {
        for (int i = 0; i < columns.size(); i++) {
            // The first matching name wins, and the row's value array must have an entry at that
            // position.
            if (columns.get(i).equalsIgnoreCase(column)) {
                return rows.get(current)[i];
            }
        }
        return null;
    }
}
