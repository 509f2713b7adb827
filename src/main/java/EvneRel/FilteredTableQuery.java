package EvneRel;

import java.util.Hashtable;

/**
 * Plans pushdown of filters, ORDER BY, COUNT, TOP, offset and paging for one table, based on its
 * metadata and on the connection and Url properties.
 */
public class FilteredTableQuery extends PushdownEvaluator {
	protected TableIdentifier tableInfo;
	protected String filterType = "any";

	private SelectQuery currentQuery;

	protected boolean filterPending = true;
	protected boolean urlFilterEnabled = false;
	protected boolean urlPagingEnabled = false;
	protected boolean urlCountEnabled = false;
	protected boolean supportsOffset = true;
	protected boolean supportsFormulas = false;
	protected boolean supportsLike = true;

	protected boolean initFailed = false;

	protected PushdownBuilder pushdownBuilder;
	protected TableDefinition tableRef = null;
	protected EntityDescriptor tableMetadata = null;
	protected String alias;

	private String tableKind = null;
	private String tableHref = null;

	private String[] urlTags = null;
	private Hashtable<String, String> urlCache = null;

	public FilteredTableQuery() {
		pushdownBuilder = new PushdownBuilder();
	}

	@Override
	public QueryResult createReader(QueryContext parent) throws Exception {
		return super.createReader(parent);
	}

	/**
	 * Runs once per query. It reloads the table metadata and resets the per-query pushdown state
	 * before the base class sees the query.
	 */
	@Override
	protected QueryResult init(SelectQuery query) {

		// Cache the TableInfo for later use
		tableInfo = query.getTableIdentifier();
		currentQuery = query;
		// Every query starts with its filter still pending. The count, URL filter and TOP checks
		// clear it once the URL takes over.
		filterPending = true;
		// The parsed URL options belong to the previous query, so they are rebuilt lazily in
		// canPushOrder.
		urlCache = null;
		initFailed = false;

		try {
			// Default to false if not specified.
			supportsFormulas = StringUtils.toBoolean(properties.getValue("SupportsFormulas"),
					supportsFormulas);
			EntityDescriptor metadata = PropertyUtils.getTableMetadata(properties,
					tableInfo.getCatalog(), tableInfo.getSchema(),
					tableInfo.getTable(), true, false);

			tableKind = StringUtils.defaultIfNull(metadata.getAttribute("other:TableKind"), "");
			tableHref = StringUtils.defaultIfNull(metadata.getAttribute("other:TableHref"), "");

			// The table's own SupportsOffset attribute comes first. Client-side paging can only
			// turn offset off, never on.
			supportsOffset = StringUtils.toBoolean(metadata.getAttribute("other:SupportsOffset"),
					supportsOffset);

			// Update supportsOffset if the user wants us to handle paging.
			if (supportsOffset) {
				supportsOffset = !StringUtils.toBoolean(properties.getValue("UseClientSidePaging"), false);
			}

			tableRef = PropertyUtils.getTableDefinition(properties, query.getTableIdentifier().getCatalog(), query.getTableIdentifier()
					.getSchema(), query.getTableIdentifier().getTable());
			tableMetadata = PropertyUtils.getTableMetadata(properties,
					query.getTableIdentifier().getCatalog(), query.getTableIdentifier().getSchema(),
					query.getTableIdentifier().getTable(), true, false);

		} catch (Exception e) {
			// A metadata failure sets initFailed, and every canPush* check except canPushUrlFilter
			// then refuses pushdown.
			tableKind = null;
			tableRef = null;
			initFailed = true;
		}

		// Determine which URL based pushdowns the Url property allows.
		urlFilterEnabled = UrlParameterSupport.supportsUrlFilter(properties,
				properties.getValue("Url"));
		urlPagingEnabled = UrlParameterSupport.supportsUrlPaging(properties,
				properties.getValue("Url"));
		urlCountEnabled = UrlParameterSupport.supportsUrlCount(properties, properties.getValue("Url"));
		urlTags = UrlParameterSupport.getUrlTags(properties);

		// When the Url handles paging, the pushdown level is marked complete before super.init so
		// the base class plans with it.
		if (urlPagingEnabled) {
			// URL paging: mark the pushdown as complete.
			super.setPushdownLevel(PushdownLevel.Complete);
		}

		return super.init(query);
	}

	// The actual logic to determine if a filter is handled lies in the filter
	// builder; this method only checks the preconditions for pushing it down.
	@Override
	protected boolean canPushFilter(FilterExpression filter) {
		// Nothing is pushed down when FeedURL is set.
		if (hasFeedUrl())
			return false;
		if (initFailed)
			return false;

		if (tableRef == null)
			return false;

		// The base check decides whether the filter touches only this table. The steps below can
		// only narrow that to false.
		boolean filterUsesOnlyThisTable = super.canPushFilter(filter);

		try {
			// Falls back to a lookup by table name alone when init left no metadata.
			if (tableMetadata == null) {
				tableMetadata = PropertyUtils.getTableMetadata(properties,
						null, null, tableInfo.getTable(), true,
						false);
			}

			String tablekind = tableMetadata.getAttribute("other:TableKind");
			if (!StringUtils.isEmpty(tablekind)) {
				// Filters are never pushed on navigation_set tables.
				if (tablekind.equals("navigation_set")) {
					filterUsesOnlyThisTable = false;
				}
			}

			// Only go ahead and build the filter if everything else passes
			if (filterUsesOnlyThisTable) {
				pushdownBuilder
						.setTableKind(tableMetadata.getAttribute("other:TableKind"));
				pushdownBuilder.setSupportsFormulas(supportsFormulas);

				pushdownBuilder.setSupportsLike(StringUtils.toBoolean(properties
						.getValue("SupportsLike"), supportsLike));

				boolean navigation = StringUtils.equalsIgnoreCase(tableKind, "navigation_set")
						|| StringUtils.equalsIgnoreCase(tableKind, "navigation_single");
				pushdownBuilder.setNavigation(navigation);

				pushdownBuilder.setTable(tableRef);
				pushdownBuilder.setAlias(NavigationHelper.resolveAlias(alias, properties));
				pushdownBuilder.setFilterType(filterType);
				if (navigation) {
					// The parent key is the last path segment of tableHref, e.g. "Parents/Items"
					// gives "Items". With no '/', the whole href is used.
					if (NavigationHelper.isParentKeyLookup(tableRef.getName(), properties,
							currentQuery,
							StringUtils.toBoolean(tableMetadata.getAttribute("other:ParentIsSingle"),
									false)))
						pushdownBuilder
								.setParentKey(tableHref.substring(
										tableHref.lastIndexOf('/') + 1));

				}

				// MaxFilterLength overrides the builder's own limit only when the property is set.
				pushdownBuilder.setMaxFilterLength(properties.getInt(
						"MaxFilterLength", pushdownBuilder.getMaxFilterLength()));

				// Individual drivers can choose to disable this without having
				// to actually mark the filters as unsupported.
				if (this.supportsFilter())
					filterUsesOnlyThisTable = pushdownBuilder.build(currentQuery);
				else
					filterUsesOnlyThisTable = false;

			}
		} catch (Exception e) {
			// Reject all filters if an unexpected error occurs.
			filterUsesOnlyThisTable = false;
		}

		return filterUsesOnlyThisTable;
	}

	@Override
	protected boolean canPushOrder(OrderByClause order) {
		if (hasFeedUrl()) {
			return false;
		}
		if (initFailed) {
			return false;
		}
		boolean orderByUsesOnlyThisTable = this.orderByPushdown;

		// URL options are parsed at most once per query and reused by later ORDER BY checks.
		if (urlPagingEnabled) {
			if (urlCache == null)
				urlCache = PushdownBuilder
						.parseUrlOptions(currentQuery.getOptions(), urlTags);
		}

		// buildOrderBy returns an empty string when it accepts the clause. Any other text means
		// rejection.
		try {

			// Reject the order by if the builder reports a problem
			if (!StringUtils.isEmpty(PushdownBuilder.buildOrderBy(order, tableRef, "",
					tableKind, filterPending, urlTags, urlCache))) {
				orderByUsesOnlyThisTable = false;
			}

		} catch (Exception e) {
			// Reject order by if an exception occurs
			orderByUsesOnlyThisTable = false;
		}

		return orderByUsesOnlyThisTable;
	}

	@Override
	protected boolean canPushCount(SelectItem func) {
		if (hasFeedUrl()) {
			return false;
		}
		if (initFailed) {
			return false;
		}
		boolean canPush = super.canPushCount(func);

		// Only function calls are reconsidered here. Other select items keep the base class
		// answer.
		if (func instanceof FunctionCall) {
			if (urlPagingEnabled || urlCountEnabled
					|| StringUtils.equalsIgnoreCase("count", func.getName())
					|| StringUtils.isEmpty(properties.getValue("Url"))) {
				FunctionCall countFunc = (FunctionCall) func;

				if (urlPagingEnabled) {
					canPush = PushdownBuilder.canPushPagingCount(countFunc, urlTags);
					// Once URL paging or URL count handles the count, the filter is no longer
					// pending.
					filterPending = false;
				}

				// Fall back to a URL based count when URL paging does not
				// handle it.
				if (!canPush && urlCountEnabled) {
					canPush = PushdownBuilder.canPushUrlCount(countFunc,
							urlTags);
					filterPending = false;
				}

				// Don't push count when the driver does not support it.
				if (StringUtils.equalsIgnoreCase(countFunc.getName(), "count")
						&& !this.supportsCount()) {
					return false;
				}

				// A count without arguments or with a single literal argument
				// can still be pushed.
				if (!canPush && StringUtils.equalsIgnoreCase(countFunc.getName(), "count")
						&& (
						countFunc.getArguments().size() == 0 || (countFunc.getArguments().size() == 1
								&& countFunc.getArguments().get(0) instanceof LiteralValue))) {
					// COUNT() and COUNT with a single literal, such as COUNT(1), are pushed even
					// when the builder refuses.
					canPush = true;
				} else if (canPush && (StringUtils.equalsIgnoreCase(countFunc.getName(), "count")
						&& tableKind.equals("navigation_set"))) {
					// Count is not pushed for navigation sets
					canPush = false;
				}
			}
		}

		return canPush;
	}

	@Override
	protected boolean canPushUrlFilter(FilterExpression f) {
		if (hasFeedUrl()) {
			return false;
		}
		boolean validUrlParam = urlFilterEnabled;
		try {

			// Only go ahead and build the filter if everything else passes
			if (validUrlParam) {
				validUrlParam = PushdownBuilder.buildUrlFilter(f, tableRef, true,
						"") != null;
				filterPending = false;
			}
		} catch (Exception e) {
			// Reject filter if an exception occurs
			validUrlParam = false;
		}
		return validUrlParam;
	}

	@Override
	protected boolean canPushTop(TopClause top) {
		if (hasFeedUrl()) {
			return false;
		}
		if (initFailed) {
			return false;
		}
		if (top != null) {
			// TOP is pushed only with URL paging. That also clears filterPending.
			filterPending = !urlPagingEnabled;
			return !filterPending;
		}
		return true;
	}

	@Override
	protected boolean canPushOffset(FilterExpression filter) {
		if (hasFeedUrl()) {
			return false;
		}
		if (initFailed) {
			return false;
		}
		// Already false when the table or UseClientSidePaging rules out offset (see init).
		return supportsOffset;
	}

	@Override
	protected boolean canPushPaging(FilterExpression filter) {
		if (hasFeedUrl())
			return false;

		// This requires a supported filter.
		boolean supported = supportsFilter();
		if (!supported) {
			return false;
		}

		if (initFailed) {
			return false;
		}

		// Paging also needs filter support, no client-side paging, and a table that is not a
		// navigation table.
		boolean paging = this.pagingPushdown;
		try {
			if (paging) {
				paging = !StringUtils.toBoolean(properties
						.getValue("UseClientSidePaging"), false);
			}

			if (paging && ("navigation_set".equals(tableKind)
					|| "navigation_single".equals(tableKind))) {
				paging = false;
			}
		} catch (Exception e) {
			// Ignore
		}
		return paging;
	}

	/**
	 * True only when FeedURL has a non-empty value.
	 */
	private boolean hasFeedUrl() {
		if (!StringUtils.isEmpty(properties.getValue("FeedURL"))) {
			return true;
		}
		return false;

	}

	/**
	 * Both feature flags default to true when the property is absent.
	 */
	private boolean supportsCount() {
		return properties.getBoolean(
				"SupportsCount", true);
	}

	private boolean supportsFilter() {
		return properties.getBoolean(
				"SupportsFilter", true);
	}

}
