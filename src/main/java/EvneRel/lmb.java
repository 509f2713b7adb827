/*
 * Wraps a parsed query for a dialect and derives its paging from a select's limit and offset.
 */
package EvneRel;

/**
 * A query handed to a dialect: b() the parsed query, g() its paging or null.
 */
class lmb {
    private final QueryExpression query;

    lmb(QueryExpression query) {
        this.query = query;
    }

    QueryExpression b() {
        return query;
    }

    omb g() {
        if (query instanceof SelectQuery) {
            SelectQuery s = (SelectQuery) query;
            // Only a select with a positive limit or offset has paging; e.g. limit 0 with offset 0
            // gives null, and offset 10 alone gives omb(10, 0).
            if (s.getLimit() > 0 || s.getOffset() > 0) {
                return new omb(s.getOffset(), s.getLimit());
            }
        }
        return null;
    }
}
