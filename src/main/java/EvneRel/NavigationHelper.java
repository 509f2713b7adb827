/*
 * Static rules for navigation tables: choosing the alias, and deciding whether a query reads rows
 * under a single parent.
 */
package EvneRel;

/**
 * Rules for tables read through a parent (navigation tables).
 */
final class NavigationHelper {
    private NavigationHelper() {
    }

    /** The alias given, else the connection's "Alias" setting, else "". */
    static String resolveAlias(String alias, ConnectionProperties properties) {
        // An empty alias string passed in is kept; only a null alias falls back to the setting.
        return alias != null ? alias : StringUtils.defaultIfNull(properties.getValue("Alias"), "");
    }

    /**
     * Whether the rows are looked up under one parent: the parent is single, or the WHERE gives
     * a parent key (an equality, through AND, on a column named like GroupId).
     */
    static boolean isParentKeyLookup(String table, ConnectionProperties properties, SelectQuery query, boolean parentIsSingle) {
        // table and properties are not read; only parentIsSingle and the WHERE tree decide.
        return parentIsSingle || hasParentKey(query.getWhere());
    }

    private static boolean hasParentKey(FilterExpression f) {
        if (f instanceof LogicalFilter) {
            LogicalFilter l = (LogicalFilter) f;
            // An OR node never counts, even when both sides name a key. An AND counts when either
            // side does, so a = 1 AND GroupId = 5 is a lookup.
            return l.getOperator() == LogicalOperator.And && (hasParentKey(l.getLeft()) || hasParentKey(l.getRight()));
        }
        // Any filter other than an equality comparison gives false, and so does a null WHERE,
        // since instanceof is false for null.
        if (!(f instanceof ComparisonFilter) || ((ComparisonFilter) f).getOperator() != ComparisonOperator.EQUAL) {
            return false;
        }
        String column = ((ComparisonFilter) f).getColumnName();
        // The length check rejects a column named just "Id". "UserId" passes too, not only
        // GroupId.
        return column != null && column.endsWith("Id") && column.length() > 2;
    }
}
