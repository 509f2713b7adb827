/*
 * nextRow appends an all-null row of the set width, and setValue writes into the last row, so
 * nextRow must come first.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one page, each an array of column values.
 */
class RowBuffer {
    final List<String[]> rows = new ArrayList<>();
    private final int width;

    RowBuffer(int width) {
        this.width = width;
    }

    void nextRow() {
        rows.add(new String[width]);
    }

    void setValue(int column, String value) {
        // column must be below the width given at construction.
        rows.get(rows.size() - 1)[column] = value;
    }
}
