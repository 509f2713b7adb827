/*
 * Holds a property's name and type name as final fields, fixed at construction.
 */
package EvneRel;

/**
 * A property or navigation property of an entity type: its name and its type.
 */
class EntityProperty {
    final String name;
    final String type;

    EntityProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
