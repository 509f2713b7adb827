/*
 * Base of loggers: subclasses write a line at a level, with the sender and the record fixed at
 * construction.
 */
package EvneRel;

/**
 * Logger base: holds the object that sends the log lines and the record they belong to.
 */
abstract class gn {
    protected final Object sender;
    protected final Object record;

    gn(Object sender, Object record) {
        this.sender = sender;
        this.record = record;
    }

    /** Logs one line at the given level. */
    public abstract void a(int level, String msg);
}
