/*
 * Stores string attributes in one case-insensitive map, so c and a read the same values and "Name"
 * and "NAME" are one key. b sets values, d removes them by pattern, and f snapshots them into
 * rows. Objects are kept apart, in a separate map under exact-case names.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A request record, and the context it runs in: its attributes (names in any case; the inputs,
 * then the fields of the current item and the outputs), its objects, the rows pushed by f(),
 * and the configuration and pool size of its context. The record is its own current item.
 */
class zce {
    /**
     * When a later put uses a name that differs only in case, it replaces the value but keeps the
     * spelling of the first key.
     */
    private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> objects = new HashMap<>();
    final List<Map<String, String>> rows = new ArrayList<>();
    private final gde config;
    final int poolSize;

    zce(gde config, int poolSize) {
        this.config = config;
        this.poolSize = poolSize;
    }

    /** The configuration of the context. */
    gde c() {
        return config;
    }

    /** An input or attribute. */
    String c(String name) {
        return attributes.get(name);
    }

    /** An attribute of the current item. */
    String a(String name) {
        return attributes.get(name);
    }

    /** Sets an attribute (an input, an item field or an output). */
    void b(String name, String value) {
        attributes.put(name, value);
    }

    /** Removes the attributes whose names match the pattern ('*' any text). */
    void d(String pattern) {
        Pattern p = StringUtils.wildcardPattern(pattern, "*", null, Pattern.CASE_INSENSITIVE);
        // Removing through the key-set iterator lets entries be dropped while iterating without a
        // ConcurrentModificationException.
        Iterator<String> names = attributes.keySet().iterator();
        while (names.hasNext()) {
            if (p.matcher(names.next()).matches()) {
                names.remove();
            }
        }
    }

    Object g(String name) {
        return objects.get(name);
    }

    void a(String name, Object value) {
        objects.put(name, value);
    }

    zce e() {
        return this;
    }

    /** Pushes the attributes as an output row. */
    void f() {
        // Copies the map, so later b or d calls don't change a pushed row; the row's columns come
        // in case-insensitive name order.
        rows.add(new LinkedHashMap<>(attributes));
    }
}
