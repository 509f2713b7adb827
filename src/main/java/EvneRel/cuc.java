package EvneRel;

/**
 * A pool's entry for a connection.
 */
class cuc {
    final wce connection;

    cuc(wce connection) {
        this.connection = connection;
    }
}
