package EvneRel;

import java.util.ArrayList;
import java.util.List;

public class SelectQuery extends QueryExpression {
    final List<SelectItem> items = new ArrayList<>();
    final List<OrderByClause> orderBy = new ArrayList<>();
    TopClause top;
    int limit = -1;
    int offset = -1;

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
        return top != null ? top.getCount() : limit;
    }

    /** The OFFSET, or -1. */
    public int getOffset() {
        return offset;
    }
}
