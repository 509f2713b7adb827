/*
 * Holds one listing's filter spec and two flags that another thread may set; both flags are
 * volatile, so a value set there is seen by the next read here.
 */
package EvneRel;

import java.time.Instant;

/**
 * The target of a remote listing: its filter spec (see nca), its cancelled flag d and its closed
 * flag k.
 */
class tra {
    /** Set when the listing is cancelled. */
    volatile boolean d;
    /** Set when the target is closed. */
    volatile boolean k;
    private final String spec;

    tra(String spec) {
        this.spec = spec;
    }

    /**
     * Reports only the closed flag k; the cancelled flag d is read directly from the field.
     */
    boolean dk() {
        return k;
    }

    /** The filter spec: the prefix, then ';'-separated paths or globs to skip. */
    String Q() {
        return spec;
    }

    /** A modified time in milliseconds as ISO-8601 UTC text. */
    String i(long ms) {
        // Instant's text drops the fraction when the milliseconds are zero, so whole seconds print
        // with no fraction and 123 extra milliseconds print as .123.
        return Instant.ofEpochMilli(ms).toString();
    }
}
