/*
 * Carries a single owner reference, fixed once constructed.
 */
package EvneRel;

/**
 * The owner a context is made for (null: none).
 */
class twc {
    final Object owner;

    twc(Object owner) {
        this.owner = owner;
    }
}
