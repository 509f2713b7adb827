/*
 * Holds the list it is given, and getRows returns that same list, not a copy.
 */
package EvneRel;

import java.util.List;

/**
 * The rows of one fetched page.
 */
class ResponsePage {
    private final List<MetadataRow> rows;

    ResponsePage(List<MetadataRow> rows) {
        this.rows = rows;
    }

    List<MetadataRow> getRows() {
        return rows;
    }
}
