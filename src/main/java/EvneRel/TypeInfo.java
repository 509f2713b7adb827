/*
 * Holds a SQL type code from java.sql.Types paired with a size, both fixed at construction.
 */
package EvneRel;

/**
 * A value's SQL type (java.sql.Types) and size.
 */
class TypeInfo {
    final int dataType;
    final int size;

    TypeInfo(int dataType, int size) {
        this.dataType = dataType;
        this.size = size;
    }
}
