/*
 * PushdownEvaluator.createReader builds it through init, then sets the flags, the level and a copy
 * of the query options.
 */
package EvneRel;

import java.util.Hashtable;

/**
 * The pushdown plan of a query: what goes to the service, and the query options (e.g. "filter",
 * "top", "skip") it is sent with.
 */
public class QueryResult {
    public final String table;
    public Hashtable<String, String> options;
    /**
     * All flags start false and stay false for features the query doesn't use, except offsetPushed
     * and pagingPushed, which are always asked.
     */
    public boolean filterPushed;
    public boolean urlFilterPushed;
    public boolean orderPushed;
    public boolean countPushed;
    public boolean topPushed;
    public boolean offsetPushed;
    public boolean pagingPushed;
    public PushdownLevel level;

    public QueryResult(String table) {
        this.table = table;
    }
}
