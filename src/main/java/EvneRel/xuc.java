/*
 * Holds a pool as an ordered key list and a synchronized key-to-entry table; nothing here keeps
 * the two in step.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A pool of connections: their keys in order (d.g) and their entries by key (c()).
 */
class xuc {
    /** The keys of the pool. */
    static class Keys {
        final List<String> g = new ArrayList<>();
    }

    final Keys d = new Keys();
    private final Hashtable<String, cuc> entries = new Hashtable<>();

    /**
     * Returns the live table, so changes a caller makes alter the pool itself.
     */
    Hashtable<String, cuc> c() {
        return entries;
    }
}
