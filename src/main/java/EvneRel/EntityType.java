/*
 * Collects what $metadata says about one type. The base type name may be set after construction.
 * Callers append to the mutable lists of key names, properties, navigation properties and
 * complex-typed properties.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity or complex type of $metadata by its base name (e.g. "event"), with its base type's
 * members merged in.
 */
class EntityType {
    final String name;
    String baseType;
    final List<String> keys = new ArrayList<>();
    final List<EntityProperty> properties = new ArrayList<>();
    final List<EntityProperty> navigationProperties = new ArrayList<>();
    final List<EntityInstance> entityInstances = new ArrayList<>();

    EntityType(String name) {
        this.name = name;
    }
}
