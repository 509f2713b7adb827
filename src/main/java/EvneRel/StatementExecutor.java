/*
 * Answers a parsed SELECT by fetching rows from the provider and filtering them locally. execute
 * binds the command's '?' values, splits the fetch on the first usable IN, and lets fetch page
 * through each request. It then keeps the rows that matches accepts and reads columns by
 * case-insensitive name. Subquery values are cached per IN filter, so each subquery runs once per
 * executor.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Runs a SELECT through the Office 365 provider. An IN on a column in the AND chain of the WHERE
 * is run as one query per value (the service takes one key per request), an IN (SELECT ...) after
 * running its subquery; every page of each query is fetched, queued folder pages included; the
 * whole WHERE is then applied to the rows returned.
 */
public class StatementExecutor {
    protected final DataConnection connection;
    protected final SqlCommand command;
    /**
     * Keyed by the IN filter object itself, so the per-row match reuses the subquery's values
     * instead of running it again.
     */
    private final Map<ComparisonFilter, List<Object>> subqueryValues = new IdentityHashMap<>();
    /**
     * One instance serves every equality and ordering test below; a result of 0 counts as equal.
     */
    private final cqd comparer = new cqd();

    public StatementExecutor(DataConnection connection, SqlCommand command) {
        this.connection = connection;
        this.command = command;
    }

    /** Runs the statement of the context; '?' parameters take the command's values. */
    public RowSet execute(ExecutionContext response, ExecutionRequest request, int level) throws Exception {
        SelectQuery select = response.getQueryContext().getStatement().getSelect();
        if (select == null) {
            throw new SchemaException("400", "Only SELECT statements can be run.");
        }
        // Binding comes first because the IN values, the fetch filters and the row checks all read
        // the values it sets.
        bind(select.getWhere());
        List<MetadataRow> rows = new ArrayList<>();
        ComparisonFilter in = findIn(select.getWhere());
        if (in == null) {
            rows.addAll(fetch(select, select.getWhere()));
        } else {
            // For WHERE id IN (1, 2) AND x = 'a', this fetches under id = 1 AND the whole WHERE,
            // then under id = 2; a value listed twice is fetched and kept twice.
            for (Object value : inValues(in, request, level)) {
                ComparisonFilter key = new ComparisonFilter(ComparisonOperator.EQUAL, in.getLeft(), new LiteralValue(value));
                rows.addAll(fetch(select, new LogicalFilter(LogicalOperator.And, key, select.getWhere())));
            }
        }
        List<String> columns = new ArrayList<>(select.getColumns());
        // A * anywhere replaces the whole list with every key seen across the rows, in first-seen
        // order, so SELECT *, a yields just those keys.
        if (columns.contains("*")) {
            Set<String> all = new LinkedHashSet<>();
            for (MetadataRow row : rows) {
                all.addAll(row.getValues().keySet());
            }
            all.remove("rows@next");
            all.remove("meta:nextpage");
            columns = new ArrayList<>(all);
        }
        RowSet result = new RowSet(columns);
        for (MetadataRow row : rows) {
            // The whole WHERE is checked again on every row, so each condition holds whatever the
            // fetch already applied.
            if (select.getWhere() == null || matches(select.getWhere(), row, request, level)) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(row, columns.get(i));
                }
                result.addRow(values);
            }
        }
        return result;
    }

    /** Gives each '?' of the filter the command's value. */
    private void bind(FilterExpression f) {
        if (f instanceof LogicalFilter) {
            bind(((LogicalFilter) f).getLeft());
            bind(((LogicalFilter) f).getRight());
        } else if (f != null) {
            ComparisonFilter c = (ComparisonFilter) f;
            // Collects the IN list, left and right; a null right, as for IS NULL, fails the
            // instanceof test below.
            List<SelectItem> items = new ArrayList<>(c.getValues() == null ? List.of() : c.getValues());
            items.add(c.getLeft());
            items.add(c.getRight());
            for (SelectItem item : items) {
                // A non-negative index marks a '?' and is its parse-order position in the
                // command's values, which continue into the subquery's WHERE.
                if (item instanceof LiteralValue && ((LiteralValue) item).getParameterIndex() >= 0) {
                    ((LiteralValue) item).bind(command.getParameters()[((LiteralValue) item).getParameterIndex()]);
                }
            }
            if (c.getSubquery() != null) {
                bind(c.getSubquery().getWhere());
            }
        }
    }

    private static ComparisonFilter findIn(FilterExpression f) {
        // Descends only through AND nodes, left first, so the first IN in reading order wins; an
        // IN under OR, or with a non-column left side, is only checked row by row.
        if (f instanceof LogicalFilter && ((LogicalFilter) f).getOperator() == LogicalOperator.And) {
            ComparisonFilter left = findIn(((LogicalFilter) f).getLeft());
            return left != null ? left : findIn(((LogicalFilter) f).getRight());
        }
        return f instanceof ComparisonFilter && ((ComparisonFilter) f).getOperator() == ComparisonOperator.IN
                && ((ComparisonFilter) f).getLeft() instanceof ColumnRef ? (ComparisonFilter) f : null;
    }

    /** The values of an IN: its list, or the first column of its subquery's rows. */
    private List<Object> inValues(ComparisonFilter in, ExecutionRequest request, int level) throws Exception {
        List<Object> values = new ArrayList<>();
        if (in.getSubquery() == null) {
            for (SelectItem item : in.getValues()) {
                // With no row, a literal gives its value and a column reference in the list gives
                // null.
                values.add(operand(item, null));
            }
            return values;
        }
        if (subqueryValues.containsKey(in)) {
            return subqueryValues.get(in);
        }
        // Stored before the subquery runs; the same list is then filled in place with the first
        // column of each subquery row.
        subqueryValues.put(in, values);
        // Runs in a new executor with the same command, so the subquery's '?' values are bound,
        // one level deeper.
        RowSet sub = new StatementExecutor(connection, command)
                .execute(new ExecutionContext(new QueryContext(new SqlStatement(in.getSubquery()))), request, level + 1);
        while (sub.next()) {
            values.add(sub.getValue(sub.getColumns().get(0)));
        }
        return values;
    }

    /** Every row of the table under the filter: each page, following next links and queued pages. */
    private List<MetadataRow> fetch(SelectQuery select, FilterExpression where) throws SchemaException {
        // Only the table and the filter are passed on; select columns, ORDER BY, TOP and LIMIT are
        // not.
        SelectQuery query = new SelectQuery();
        query.tableName = select.getTableName();
        query.where = where;
        List<MetadataRow> rows = new ArrayList<>();
        LinkedList<String> tokens = new LinkedList<>();
        // The queue starts with one empty token, so at least one request is always made.
        tokens.add("");
        // One extras table is shared by every page request of this fetch.
        Hashtable<String, Object> extras = new Hashtable<>();
        while (!tokens.isEmpty()) {
            Hashtable<String, Object> inputs = new Hashtable<>();
            inputs.put("statement", query);
            inputs.put("rows@next", tokens.removeFirst());
            // Pages added through the provider go to the end of the same queue and are fetched
            // after those already waiting.
            inputs.put("pageprovider", new PageProvider() {
                @Override
                public void addPage(String url) {
                    tokens.add(url);
                }
            });
            inputs.put("extras", extras);
            List<MetadataRow> page = new DataProvider().execute(connection, query.getTableName(), inputs).getRows();
            rows.addAll(page);
            // The next link comes from the last row's rows@next; an empty page or an empty link
            // adds nothing, and the loop stops once the queue is empty.
            String next = page.isEmpty() ? null : page.get(page.size() - 1).get("rows@next");
            if (!StringUtils.isEmpty(next)) {
                tokens.add(next);
            }
        }
        return rows;
    }

    private static Object value(MetadataRow row, String column) {
        // When two keys differ only in case, the first in the map's iteration order is used.
        for (String key : row.getValues().keySet()) {
            if (key.equalsIgnoreCase(column)) {
                return row.get(key);
            }
        }
        return null;
    }

    private static Object operand(SelectItem item, MetadataRow row) {
        if (item instanceof LiteralValue) {
            return ((LiteralValue) item).getValue().get();
        }
        return row == null ? null : value(row, item.getName());
    }

    private boolean matches(FilterExpression f, MetadataRow row, ExecutionRequest request, int level) throws Exception {
        if (f instanceof LogicalFilter) {
            LogicalFilter l = (LogicalFilter) f;
            // AND and OR short-circuit, so the right side, and any subquery in it, is skipped once
            // the left side decides.
            boolean left = matches(l.getLeft(), row, request, level);
            return l.getOperator() == LogicalOperator.And ? left && matches(l.getRight(), row, request, level)
                    : left || matches(l.getRight(), row, request, level);
        }
        ComparisonFilter c = (ComparisonFilter) f;
        Object left = operand(c.getLeft(), row);
        switch (c.getOperator()) {
        case IS_NULL:
            return left == null;
        case IS_NOT_NULL:
            return left != null;
        case IN:
            for (Object v : inValues(c, request, level)) {
                // Null on either side never matches, so NULL IN (NULL) is false.
                if (left != null && v != null && comparer.a(left, v) == 0) {
                    return true;
                }
            }
            return false;
        default:
        }
        Object right = operand(c.getRight(), row);
        // Any null operand makes every remaining comparison false, NOT_EQUAL included: a <> 'x' is
        // false when a is null.
        if (left == null || right == null) {
            return false;
        }
        switch (c.getOperator()) {
        case LIKE:
            // % matches any text and _ one character, case-insensitively over the whole string:
            // 'J%n' matches john.
            return StringUtils.wildcardPattern(right.toString(), "%", "_", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(left.toString()).matches();
        case EQUAL:
            return comparer.a(left, right) == 0;
        case NOT_EQUAL:
            return comparer.a(left, right) != 0;
        case BIGGER:
            return comparer.a(left, right) > 0;
        case BIGGER_EQUAL:
            return comparer.a(left, right) >= 0;
        case SMALLER:
            return comparer.a(left, right) < 0;
        default:
            // Any operator not listed above ends here and is tested as <= 0.
            return comparer.a(left, right) <= 0;
        }
    }
}
