/*
 * An immutable pair of sort and filter permissions for a column, fixed at construction.
 */
package EvneRel;

/**
 * Whether a column can be sorted on and filtered on at the service.
 */
class ColumnFlags {
    final boolean sortable;
    final boolean filterable;

    ColumnFlags(boolean sortable, boolean filterable) {
        this.sortable = sortable;
        this.filterable = filterable;
    }
}
