/*
 * Subclasses shape the plan by overriding the canPush* checks, init or the two flags, and may
 * force a level through setPushdownLevel. createReader first stores the connection and the SELECT
 * in fields, because the checks it calls next read them (canPushFilter reads the table name). Each
 * call replaces those fields, so one instance plans one query at a time. The result carries one
 * flag per feature plus a copy of the query's options.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Plans what of a SELECT goes to the service: createReader asks the canPush* checks for the
 * WHERE (or, failing that, the Url's filter), each ORDER BY, COUNT, TOP, offset and paging,
 * and reports the level: Complete when all that the query has is pushed (an OFFSET counts as
 * offset, a LIMIT or OFFSET as paging), Partial when some is, else None, unless init set it first.
 */
public abstract class PushdownEvaluator {
    /**
     * Set from the context's connection on each createReader call, for subclass checks to read.
     */
    protected ConnectionProperties properties;
    /**
     * Returned by canPushOrder for every ORDER BY clause; clearing it keeps any ordered query from
     * being Complete.
     */
    protected boolean orderByPushdown = true;
    /**
     * Returned by canPushPaging; it only affects the level when the query has a LIMIT or OFFSET.
     */
    protected boolean pagingPushdown = true;
    /**
     * Reset to null at the start of createReader; a non-null value set during init or a check
     * replaces the computed level.
     */
    private PushdownLevel level;
    private SelectQuery query;

    protected void setPushdownLevel(PushdownLevel level) {
        this.level = level;
    }

    public QueryResult createReader(QueryContext parent) throws Exception {
        properties = parent.getConnection();
        query = parent.getStatement().getSelect();
        level = null;
        QueryResult r = init(query);
        // One entry per feature the query uses, true when it is pushed; e.g. a pushed WHERE and an
        // unpushed ORDER BY give [true, false], hence Partial.
        List<Boolean> asked = new ArrayList<>();
        FilterExpression where = query.getWhere();
        if (where != null) {
            r.filterPushed = canPushFilter(where);
            // The URL filter is asked only when the WHERE itself can't be pushed; either one
            // counts as the WHERE being pushed.
            r.urlFilterPushed = !r.filterPushed && canPushUrlFilter(where);
            asked.add(r.filterPushed || r.urlFilterPushed);
        }
        if (!query.getOrderBy().isEmpty()) {
            r.orderPushed = true;
            for (OrderByClause o : query.getOrderBy()) {
                // &= still calls canPushOrder for every clause, and one refusal marks the whole
                // ORDER BY as not pushed.
                r.orderPushed &= canPushOrder(o);
            }
            asked.add(r.orderPushed);
        }
        for (SelectItem item : query.getItems()) {
            // Each COUNT item adds its own entry; countPushed keeps the answer for the last one.
            if (item instanceof FunctionCall && "COUNT".equalsIgnoreCase(item.getName())) {
                r.countPushed = canPushCount(item);
                asked.add(r.countPushed);
            }
        }
        if (query.getTop() != null) {
            r.topPushed = canPushTop(query.getTop());
            asked.add(r.topPushed);
        }
        // Asked even without an offset, but counted only when the offset is above zero.
        r.offsetPushed = canPushOffset(where);
        if (query.getOffset() > 0) {
            asked.add(r.offsetPushed);
        }
        r.pagingPushed = canPushPaging(where);
        if (query.getLimit() > 0 || query.getOffset() > 0) {
            asked.add(r.pagingPushed);
        }
        // A copy, so options changed on the plan don't alter the query's own.
        r.options = new Hashtable<>(query.getOptions());
        if (level != null) {
            r.level = level;
        } else if (!asked.contains(false)) {
            r.level = PushdownLevel.Complete;
        } else if (asked.contains(true)) {
            r.level = PushdownLevel.Partial;
        } else {
            r.level = PushdownLevel.None;
        }
        return r;
    }

    /**
     * The plan that createReader fills in; by default it holds only the table name, with every
     * flag false.
     */
    protected QueryResult init(SelectQuery query) {
        return new QueryResult(query.getTableName());
    }

    /** True when every column of the filter is of this query's table (unqualified or qualified by it). */
    protected boolean canPushFilter(FilterExpression filter) {
        if (filter instanceof LogicalFilter) {
            return canPushFilter(((LogicalFilter) filter).getLeft()) && canPushFilter(((LogicalFilter) filter).getRight());
        }
        // Any filter that is not a LogicalFilter is taken to be a ComparisonFilter, and both of
        // its sides are checked.
        ComparisonFilter c = (ComparisonFilter) filter;
        for (SelectItem s : new SelectItem[] {c.getLeft(), c.getRight()}) {
            // For table Users, a column Name or Users.Name passes and Groups.Id fails; sides that
            // are not columns, such as literals, always pass.
            if (s instanceof ColumnRef && s.getName().contains(".")
                    && !StringUtils.startsWith(s.getName(), query.getTableName() + ".", true)) {
                return false;
            }
        }
        return true;
    }

    protected boolean canPushUrlFilter(FilterExpression filter) {
        return false;
    }

    protected boolean canPushOrder(OrderByClause order) {
        return orderByPushdown;
    }

    /** COUNT can go to the service. */
    protected boolean canPushCount(SelectItem func) {
        // createReader passes only COUNT function calls, so this default agrees to every item it
        // is given.
        return func instanceof FunctionCall && "COUNT".equalsIgnoreCase(func.getName());
    }

    /**
     * TOP and offset are pushed by default; subclasses override these to refuse them.
     */
    protected boolean canPushTop(TopClause top) {
        return true;
    }

    protected boolean canPushOffset(FilterExpression filter) {
        return true;
    }

    protected boolean canPushPaging(FilterExpression filter) {
        return pagingPushdown;
    }
}
