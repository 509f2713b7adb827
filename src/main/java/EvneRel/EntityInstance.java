/*
 * Holds the name and type name of a complex-typed property as final fields, set once by the
 * constructor.
 */
package EvneRel;

/**
 * A property of an entity type whose type is a complex type (e.g. body: itemBody); its columns
 * are the complex type's properties, named property_field.
 */
class EntityInstance {
    final String name;
    final String type;

    EntityInstance(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
