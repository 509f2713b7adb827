/*
 * Keeps the key that a pool files the connection under, fixed at construction.
 */
package EvneRel;

/**
 * A connection that a pool keeps under its key.
 */
class wce {
    private final String key;

    wce(String key) {
        this.key = key;
    }

    String b() {
        return key;
    }
}
