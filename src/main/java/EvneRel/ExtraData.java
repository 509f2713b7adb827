/*
 * Keeps a per-record Hashtable under the record's "extras" key so objects can travel with it.
 * extrasOf creates and stores the table on first use, so later calls get the same instance.
 */
package EvneRel;

import java.util.Hashtable;

/**
 * Objects that travel with a record from page to page, kept in its "extras" input.
 */
final class ExtraData {
    private ExtraData() {
    }

    @SuppressWarnings("unchecked")
    static Hashtable<String, Object> extrasOf(ColumnRecord record) {
        Hashtable<String, Object> extras = (Hashtable<String, Object>) record.getObject("extras");
        // A record without extras gets an empty table put into it, so callers can write to the
        // result at once.
        if (extras == null) {
            extras = new Hashtable<>();
            record.put("extras", extras);
        }
        return extras;
    }

    static Object get(Hashtable<String, Object> extras, String key) {
        return extras.get(key);
    }

    static void put(Hashtable<String, Object> extras, String key, Object value) {
        extras.put(key, value);
    }
}
