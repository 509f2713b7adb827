/*
 * Pairs a schema's namespace with a Hashtable of its entity types, which callers fill. Hashtable
 * refuses null keys and null values.
 */
package EvneRel;

import java.util.Hashtable;

/**
 * The entity types of one $metadata schema, by full name (namespace.name).
 */
class EntitySet {
    final String namespace;
    final Hashtable<String, EntityType> entityTypes = new Hashtable<>();

    EntitySet(String namespace) {
        this.namespace = namespace;
    }
}
