/*
 * Turns a query's WHERE tree into $filter text by recursion: logical nodes join their two sides
 * and comparison leaves become single terms. If any leaf can't be written, the whole result is
 * null, so a partial filter is never pushed. The instance path is set up through the setters and
 * then build writes the "filter" option; the static helpers serve Url paging, where the Url's tags
 * decide whether ORDER BY and COUNT can go to the service.
 */
package EvneRel;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Writes a query's WHERE as the service's filter option ($filter syntax: eq, ne, gt, ge, lt, le,
 * and, or, startswith/endswith/contains for LIKE), and decides which ORDER BY and COUNT the
 * service's Url can take.
 */
class PushdownBuilder {
    /**
     * Only the six plain comparisons are listed; IS_NULL, IS_NOT_NULL, IN and LIKE get their own
     * cases in filter before its default branch.
     */
    private static final Map<ComparisonOperator, String> OPERATORS = Map.of(ComparisonOperator.EQUAL, "eq",
            ComparisonOperator.NOT_EQUAL, "ne", ComparisonOperator.BIGGER, "gt", ComparisonOperator.BIGGER_EQUAL, "ge",
            ComparisonOperator.SMALLER, "lt", ComparisonOperator.SMALLER_EQUAL, "le");

    private String tableKind;
    private boolean supportsFormulas;
    /**
     * LIKE pushdown is on unless turned off, and build passes this flag down.
     */
    private boolean supportsLike = true;
    private boolean navigation;
    private TableDefinition table;
    private String alias;
    private String filterType;
    private String parentKey;
    /**
     * The length is counted in characters of the finished filter text.
     */
    private int maxFilterLength = 2000;

    void setTableKind(String tableKind) {
        this.tableKind = tableKind;
    }

    void setSupportsFormulas(boolean supportsFormulas) {
        this.supportsFormulas = supportsFormulas;
    }

    void setSupportsLike(boolean supportsLike) {
        this.supportsLike = supportsLike;
    }

    void setNavigation(boolean navigation) {
        this.navigation = navigation;
    }

    void setTable(TableDefinition table) {
        this.table = table;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    void setMaxFilterLength(int maxFilterLength) {
        this.maxFilterLength = maxFilterLength;
    }

    int getMaxFilterLength() {
        return maxFilterLength;
    }

    /**
     * Puts the filter text of the query's WHERE into its "filter" option; false when a part of it
     * can't be written or the text is longer than the maximum.
     */
    boolean build(SelectQuery query) {
        // setTable must be called before build. Both the table name and the alias are qualifiers,
        // so "Orders.Name" and "o.Name" both become "Name".
        String text = filter(query.getWhere(), supportsLike, supportsFormulas, new String[] {table.getName(), alias});
        // With the default 2000, text of 2001 characters gives false and leaves the options
        // untouched.
        if (text == null || text.length() > maxFilterLength) {
            return false;
        }
        query.getOptions().put("filter", text);
        return true;
    }

    /** The filter text, or null when it can't be written. */
    static String buildUrlFilter(FilterExpression f, TableDefinition table, boolean supportsLike, String alias) {
        // Functions are always refused here, so any function call makes the whole result null;
        // with no table only the alias is stripped.
        return filter(f, supportsLike, false, new String[] {table == null ? null : table.getName(), alias});
    }

    private static String filter(FilterExpression f, boolean like, boolean formulas, String[] qualifiers) {
        // Every logical node is put in parentheses, so the service needs no precedence rules: (A
        // and B) or C gives "((a eq 1 and b eq 2) or c eq 3)".
        if (f instanceof LogicalFilter) {
            LogicalFilter l = (LogicalFilter) f;
            String left = filter(l.getLeft(), like, formulas, qualifiers);
            String right = filter(l.getRight(), like, formulas, qualifiers);
            if (left == null || right == null) {
                return null;
            }
            return "(" + left + (l.getOperator() == LogicalOperator.And ? " and " : " or ") + right + ")";
        }
        // Every node that is not logical must be a ComparisonFilter, or the cast throws.
        ComparisonFilter c = (ComparisonFilter) f;
        String column = operand(c.getLeft(), formulas, qualifiers);
        // The left side must be a column or function, so "5 = Price" is not pushed.
        if (column == null || c.getLeft() instanceof LiteralValue) {
            return null;
        }
        switch (c.getOperator()) {
        case IS_NULL:
            return column + " eq null";
        case IS_NOT_NULL:
            return column + " ne null";
        // Status IN ('a','b') gives "(Status eq 'a' or Status eq 'b')"; the values are written
        // with functions off, so a function in the list refuses the whole filter.
        case IN:
            if (c.getValues() == null) {
                return null;
            }
            StringBuilder in = new StringBuilder();
            for (SelectItem v : c.getValues()) {
                String value = operand(v, false, qualifiers);
                if (value == null) {
                    return null;
                }
                in.append(in.length() > 0 ? " or " : "(").append(column).append(" eq ").append(value);
            }
            return in.append(")").toString();
        case LIKE:
            // Only a literal right side gives a pattern; anything else yields "", which the empty
            // check below refuses.
            String pattern = c.getRight() instanceof LiteralValue ? ((LiteralValue) c.getRight()).getValue().asString("") : "";
            // One leading and one trailing % are removed; any % or _ left in the core can't be
            // matched by a single function.
            String core = pattern.replaceAll("^%|%$", "");
            if (!like || core.isEmpty() || core.contains("%") || core.contains("_")) {
                return null;
            }
            // "abc%" keeps startswith, "%abc" gives endswith and "%abc%" gives
            // "contains(Name,'abc')"; single quotes are doubled, so O'Neil becomes 'O''Neil'.
            String fn = "startswith";
            if (pattern.startsWith("%") && pattern.endsWith("%")) {
                fn = "contains";
            } else if (pattern.startsWith("%")) {
                fn = "endswith";
            }
            return fn + "(" + column + ",'" + core.replace("'", "''") + "')";
        default:
            // The right side may be a function only when formulas are on.
            String value = operand(c.getRight(), formulas, qualifiers);
            return value == null ? null : column + " " + OPERATORS.get(c.getOperator()) + " " + value;
        }
    }

    private static String operand(SelectItem item, boolean formulas, String[] qualifiers) {
        if (item instanceof LiteralValue) {
            LiteralValue l = (LiteralValue) item;
            Object v = l.getValue().get();
            // A bound parameter has no value when the text is built, so the filter is refused.
            if (l.getParameterIndex() >= 0) {
                return null;
            } else if (v == null) {
                return "null";
            } else if (v instanceof Number) {
                return v.toString();
            }
            return "'" + v.toString().replace("'", "''") + "'";
        }
        if (item instanceof FunctionCall) {
            if (!formulas) {
                return null;
            }
            // The function name is lowercased, so TOLOWER(Name) gives "tolower(Name)"; arguments
            // recurse with functions on, so calls may nest.
            StringBuilder sb = new StringBuilder(item.getName().toLowerCase()).append('(');
            for (SelectItem a : ((FunctionCall) item).getArguments()) {
                String arg = operand(a, true, qualifiers);
                if (arg == null) {
                    return null;
                }
                // A comma goes before every argument except the first, found by the last character
                // still being '('.
                sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ",").append(arg);
            }
            return sb.append(')').toString();
        }
        String name = item.getName();
        // Each non-empty qualifier is stripped in turn, in any case: "Orders.Name" with qualifiers
        // Orders and o gives "Name".
        for (String q : qualifiers) {
            if (!StringUtils.isEmpty(q) && StringUtils.startsWith(name, q + ".", true)) {
                name = name.substring(q.length() + 1);
            }
        }
        return name;
    }

    /** The query options whose tags the Url holds. */
    static Hashtable<String, String> parseUrlOptions(Hashtable<String, String> options, String[] urlTags) {
        // Keys must equal a tag exactly, in case too, since List.contains is used.
        Hashtable<String, String> taken = new Hashtable<>();
        List<String> tags = Arrays.asList(urlTags);
        for (Map.Entry<String, String> e : options.entrySet()) {
            if (tags.contains(e.getKey())) {
                taken.put(e.getKey(), e.getValue());
            }
        }
        return taken;
    }

    /**
     * "" when the ORDER BY can go to the service, else why not: no table, a navigation table, or
     * Url paging whose Url takes no {orderby} or pages before a filter that is still pending.
     */
    static String buildOrderBy(OrderByClause order, TableDefinition table, String prefix, String tableKind,
            boolean filterPending, String[] urlTags, Hashtable<String, String> urlCache) {
        // The checks run in order and the first reason that applies is returned.
        if (table == null) {
            return "The table is unknown.";
        }
        if ("navigation_set".equals(tableKind)) {
            return "A navigation table is not ordered by the service.";
        }
        // A non-null urlCache is taken to mean the query pages through the Url.
        if (urlCache != null && !Arrays.asList(urlTags).contains("orderby")) {
            return "The Url takes no {orderby}.";
        }
        return urlCache != null && filterPending ? "The Url pages before the filter is applied." : "";
    }

    /** COUNT(*) through Url paging, when the Url takes {count}. */
    static boolean canPushPagingCount(FunctionCall count, String[] urlTags) {
        // Only a call with no arguments, COUNT(*), passes, and only when the Url has a "count"
        // tag.
        return count.getArguments().isEmpty() && Arrays.asList(urlTags).contains("count");
    }

    static boolean canPushUrlCount(FunctionCall count, String[] urlTags) {
        // Unlike canPushPagingCount, the call's arguments are not looked at; the "count" tag alone
        // decides.
        return Arrays.asList(urlTags).contains("count");
    }
}
