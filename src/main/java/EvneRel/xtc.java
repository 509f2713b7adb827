/*
 * Holds one static field, volatile so a value set by one thread is seen by others.
 */
package EvneRel;

/**
 * The cached instance id of this machine (null until asked).
 */
final class xtc {
    static volatile String a;

    private xtc() {
    }
}
