/*
 * Row count given after SELECT TOP, fixed at construction.
 */
package EvneRel;

/**
 * SELECT TOP n.
 */
public class TopClause {
    private final int count;

    public TopClause(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
