/*
 * Mutable holder for the QueryContext of one run. setQueryContext can replace the context at any
 * time, so readers see whichever was set last.
 */
package EvneRel;

/**
 * The state of one execution: the query context it runs.
 */
public class ExecutionContext {
    private QueryContext queryContext;

    public ExecutionContext(QueryContext queryContext) {
        this.queryContext = queryContext;
    }

    public QueryContext getQueryContext() {
        return queryContext;
    }

    public void setQueryContext(QueryContext queryContext) {
        this.queryContext = queryContext;
    }
}
