/*
 * Base of listeners that report entries to an rh sink, given at construction, whenever a() says
 * events are handled.
 */
package EvneRel;

/**
 * Base of the listing listeners: holds the entry sink that handled events are reported to.
 */
abstract class dca {
    protected rh a;

    dca(rh parent) {
        this.a = parent;
    }

    /** Whether events are handled now. */
    protected abstract boolean a();
}
