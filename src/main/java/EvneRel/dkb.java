/*
 * Renders a parsed SELECT, INSERT, UPDATE or DELETE back into SQL text. Identifiers are quoted
 * with its chb, and literals are written inline except parameters, which become the configured
 * marker. Select items, filters and subqueries are rendered recursively through item, filter and b
 * itself. The marker should be set through a(njb) before b is called; otherwise '?' is written.
 */
package EvneRel;

import java.util.List;

/**
 * Writes a parsed query back as SQL text, with the identifier quoting of its chb.
 */
class dkb {
    private final chb writer;
    /**
     * Defaults to '?' and is replaced only when the options carry "parametermarker".
     */
    private String parameterMarker = "?";

    private dkb(chb writer) {
        this.writer = writer;
    }

    static dkb a(chb typeMapper) {
        return new dkb(typeMapper);
    }

    /** The writer of a named dialect: "Sqlite" quotes with brackets; others with double quotes. */
    static dkb a(String dialect) {
        // Both variants write LIMIT/OFFSET and only the quoting differs: a name becomes [name] for
        // Sqlite and "name" otherwise.
        return new dkb("Sqlite".equalsIgnoreCase(dialect) ? new chb("[%s]", true) : new chb("\"%s\"", true));
    }

    void a(njb options) {
        // A missing property leaves the current marker in place.
        parameterMarker = options.getProperty("parametermarker", parameterMarker);
    }

    String b(QueryExpression query) {
        StringBuilder sb = new StringBuilder();
        if (query instanceof SelectQuery) {
            SelectQuery s = (SelectQuery) query;
            sb.append("SELECT ");
            items(sb, s.getItems());
            // A select with no table name writes no FROM, as in SELECT COUNT(*).
            if (s.getTableName() != null) {
                sb.append(" FROM ").append(writer.a(s.getTableName()));
            }
            where(sb, s.getWhere());
            for (int i = 0; i < s.getOrderBy().size(); i++) {
                OrderByClause o = s.getOrderBy().get(i);
                // Ordering columns are quoted like any identifier, and ascending order is left
                // implicit.
                sb.append(i == 0 ? " ORDER BY " : ", ").append(writer.a(o.getColumn())).append(o.isDescending() ? " DESC" : "");
            }
            if (writer.writesLimit() && (s.getLimit() > 0 || s.getOffset() > 0)) {
                // An offset alone is written with LIMIT -1, e.g. offset 20 and no limit gives "
                // LIMIT -1 OFFSET 20"; a limit of 10 with offset 0 gives " LIMIT 10".
                sb.append(" LIMIT ").append(s.getLimit() > 0 ? s.getLimit() : -1);
                if (s.getOffset() > 0) {
                    sb.append(" OFFSET ").append(s.getOffset());
                }
            }
            return sb.toString();
        }
        // Anything that is not a SelectQuery is taken to be a data modification, and any other
        // type fails this cast.
        DataModificationQuery d = (DataModificationQuery) query;
        List<String> columns = d.getColumns();
        switch (d.getStatementType()) {
        case INSERT:
            sb.append("INSERT INTO ").append(writer.a(d.getTableName())).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(writer.a(columns.get(i)));
            }
            sb.append(") VALUES (");
            // Values are rendered in list order, so the columns and values lists must line up one
            // to one.
            items(sb, d.getValues());
            return sb.append(")").toString();
        case UPDATE:
            sb.append("UPDATE ").append(writer.a(d.getTableName())).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(writer.a(columns.get(i))).append(" = ");
                // Pairs column i with value i, so the values list must be at least as long as the
                // columns list.
                item(sb, d.getValues().get(i));
            }
            break;
        default:
            // Every statement type other than INSERT and UPDATE is written as DELETE.
            sb.append("DELETE FROM ").append(writer.a(d.getTableName()));
        }
        where(sb, d.getWhere());
        return sb.toString();
    }

    private void where(StringBuilder sb, FilterExpression where) {
        if (where != null) {
            sb.append(" WHERE ");
            filter(sb, where);
        }
    }

    private void items(StringBuilder sb, List<SelectItem> items) {
        for (int i = 0; i < items.size(); i++) {
            sb.append(i > 0 ? ", " : "");
            item(sb, items.get(i));
        }
    }

    private void item(StringBuilder sb, SelectItem item) {
        if (item instanceof ColumnRef) {
            // A bare * is kept unquoted so it is not turned into a quoted column named *.
            sb.append(item.getName().equals("*") ? "*" : writer.a(item.getName()));
        } else if (item instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) item;
            sb.append(f.getName()).append("(");
            // COUNT with no arguments is written COUNT(*), while other functions with no arguments
            // get empty parentheses.
            if (f.getArguments().isEmpty() && f.getName().equalsIgnoreCase("COUNT")) {
                sb.append("*");
            }
            items(sb, f.getArguments());
            sb.append(")");
        } else {
            // Any item that is neither a column nor a function is taken to be a literal.
            LiteralValue l = (LiteralValue) item;
            Object v = l.getValue().get();
            // A parameter index of 0 or more marks a bound parameter whose value is not written;
            // e.g. a parameter holding 5 still renders as the marker.
            if (l.getParameterIndex() >= 0) {
                sb.append(parameterMarker);
            } else if (v == null) {
                sb.append("NULL");
            } else if (v instanceof Number) {
                sb.append(v);
            } else {
                // Text goes in single quotes with each inner quote doubled, so O'Brien becomes
                // 'O''Brien'.
                sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
            }
        }
    }

    private void filter(StringBuilder sb, FilterExpression f) {
        if (f instanceof LogicalFilter) {
            LogicalFilter l = (LogicalFilter) f;
            // Every AND/OR is wrapped in parentheses, so nesting keeps its grouping without any
            // operator-priority logic; e.g. a AND (b OR c) stays grouped.
            sb.append("(");
            filter(sb, l.getLeft());
            sb.append(l.getOperator() == LogicalOperator.And ? " AND " : " OR ");
            filter(sb, l.getRight());
            sb.append(")");
            return;
        }
        ComparisonFilter c = (ComparisonFilter) f;
        item(sb, c.getLeft());
        // The operator's SQL text follows the left side. Then one of subquery, value list or right
        // operand is written, tried in that order, and when none is set only the operator is
        // written.
        sb.append(" ").append(c.getOperator().sql);
        if (c.getSubquery() != null) {
            sb.append(" (").append(b(c.getSubquery())).append(")");
        } else if (c.getValues() != null) {
            sb.append(" (");
            items(sb, c.getValues());
            sb.append(")");
        } else if (c.getRight() != null) {
            sb.append(" ");
            item(sb, c.getRight());
        }
    }
}
