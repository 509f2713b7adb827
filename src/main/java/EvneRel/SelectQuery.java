/*
 * Holds the parsed parts of a SELECT, which the parser fills in directly through the
 * package-visible fields. Paging values and service options are derived from those parts.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SelectQuery extends QueryExpression {
    final List<SelectItem> items = new ArrayList<>();
    final List<OrderByClause> orderBy = new ArrayList<>();
    TopClause top;
    /**
     * -1 means no LIMIT was given; offset uses the same marker.
     */
    int limit = -1;
    int offset = -1;
    private final Hashtable<String, String> options = new Hashtable<>();

    @Override
    public StatementType getStatementType() {
        return StatementType.SELECT;
    }

    /** The selected expressions; '*' is a ColumnRef named "*". */
    public List<SelectItem> getItems() {
        return items;
    }

    public List<OrderByClause> getOrderBy() {
        return orderBy;
    }

    public TopClause getTop() {
        return top;
    }

    /** The row limit from TOP or LIMIT, or -1. */
    public int getLimit() {
        // TOP wins over LIMIT: TOP 5 gives 5 whatever LIMIT says, and with neither the result is
        // -1.
        return top != null ? top.getCount() : limit;
    }

    /** The OFFSET, or -1. */
    public int getOffset() {
        return offset;
    }

    /** The table as catalog.schema.table; parts left out are null. */
    public TableIdentifier getTableIdentifier() {
        String[] parts = tableName.split("\\.");
        // Only a three-part name is split: "c.s.t" gives catalog c, schema s and table t, while
        // "s.t" stays whole as the table.
        return parts.length == 3 ? new TableIdentifier(parts[0], parts[1], parts[2]) : new TableIdentifier(null, null, tableName);
    }

    /**
     * The service query options of this query by name: "top" and "skip" from its paging, and
     * "filter" once a filter is built for it.
     */
    public Hashtable<String, String> getOptions() {
        // Only positive values are added, so LIMIT 0 sends no top; entries put by earlier calls
        // stay in the table.
        if (getLimit() > 0) {
            options.put("top", String.valueOf(getLimit()));
        }
        if (offset > 0) {
            options.put("skip", String.valueOf(offset));
        }
        return options;
    }
}
