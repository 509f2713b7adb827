/*
 * Immutable paging values from lmb.g(); e.g. a query with offset 20 and no limit gives l()=20 and
 * m()=0.
 */
package EvneRel;

/**
 * The paging of a query: l() the offset, m() the limit; a value not above 0 means none.
 */
class omb {
    private final int offset;
    private final int limit;

    omb(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    int l() {
        return offset;
    }

    int m() {
        return limit;
    }
}
