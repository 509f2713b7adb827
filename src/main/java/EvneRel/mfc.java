/*
 * Base for comparators that order objects using a list of hjb columns, with subclasses giving each
 * object's name through a().
 */
package EvneRel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the comparators over a set of items: holds the items in b and orders them through
 * compare.
 */
public abstract class mfc implements Comparator<Object> {
    protected List<hjb> b;

    protected mfc(hjb[] items) {
        // Copied into an ArrayList, so subclasses can change the list without touching the
        // caller's array.
        b = new ArrayList<>(Arrays.asList(items));
    }

    /** The name of an item. */
    protected abstract String a(Object obj);
}
