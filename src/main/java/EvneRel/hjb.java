/*
 * Immutable holder of a column name, used as the item type of the mfc comparators.
 */
package EvneRel;

/**
 * A column, known by its name.
 */
public class hjb {
    public final String name;

    public hjb(String name) {
        this.name = name;
    }
}
