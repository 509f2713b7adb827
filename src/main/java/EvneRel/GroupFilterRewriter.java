/*
 * Before a SELECT runs, rewrites its WHERE clause for some tables so the query is scoped by a
 * subquery on Groups or Users, then passes the statement to the base executor. No rewrite is done
 * when the existing WHERE already filters the table on its key column, as hasGroupFilter judges.
 * Plans and GroupMembers are always candidates. The seven user tables and Conversations are
 * candidates only when the connection is user scoped, which execute stores in userScoped for
 * hasGroupFilter to read.
 */
package EvneRel;

public class GroupFilterRewriter extends StatementExecutor {
	private DataConnection dataConnection = null;
	/**
	 * Set at the start of each SELECT in execute and read by hasGroupFilter, so it holds the
	 * result of the most recent execute call.
	 */
	boolean userScoped = false;

	public GroupFilterRewriter(DataConnection connection, SqlCommand sql) {
		super(connection, sql);
		dataConnection = connection;
	}

	@Override
	public RowSet execute(final ExecutionContext response, ExecutionRequest request, int level)
			throws Exception {
		SqlStatement parsed;
		SelectQuery select;
		QueryContext currentInfo = response.getQueryContext();
		// Only SELECT statements are rewritten; every other statement type goes straight to the
		// base executor.
		if (currentInfo.getStatement().getStatementType() == StatementType.SELECT) {
			select = currentInfo.getStatement().getSelect();

			// Must be set before hasGroupFilter runs, since that check reads userScoped.
			userScoped = ConnectorRegistry.isUserScoped(dataConnection);

			if (dataConnection != null) {
				// Rewrites only when the table is Plans or GroupMembers and there is either no
				// WHERE or one without a GroupId filter. For example, Plans with WHERE GroupId =
				// 'g1' is left alone, while Plans with WHERE Title = 'x' gets the new clause.
				if (!(StringUtils.equalsIgnoreCase(select.getTableName(), "Plans") || StringUtils.equalsIgnoreCase(
						select.getTableName(), "GroupMembers"))
						|| (select.getWhere() != null
								&& hasGroupFilter(select.getWhere(),
										select.getTableName()))) {
					// We don't need to rewrite the query
				} else {
					// The parsed clause replaces the whole WHERE of the current select.
					parsed = SqlStatement
							.parse("Select * FROM "
									+ select.getTableName()
									+ " WHERE GroupId IN (SELECT Id FROM Groups)");

					// Use the parsed WHERE clause as the filter of the query
					currentInfo.getStatement().getSelect().setWhere(parsed.getSelect().getWhere());
				}

				// These tables do not overlap with Plans and GroupMembers, so at most one rewrite
				// happens per query.
				if (userScoped) {
					if ((StringUtils.equalsIgnoreCase(select.getTableName(), "Contacts")
							|| StringUtils.equalsIgnoreCase(select.getTableName(), "Events")
							|| StringUtils.equalsIgnoreCase(select.getTableName(), "Files")
							|| StringUtils.equalsIgnoreCase(select.getTableName(), "Messages")
							|| StringUtils.equalsIgnoreCase(select.getTableName(), "CalendarView")
							|| StringUtils.equalsIgnoreCase(select.getTableName(),
									"EventOccurrences") || StringUtils.equalsIgnoreCase(
								select.getTableName(), "Calendars"))
							&& !(select.getWhere() != null && hasGroupFilter(
									select.getWhere(), select.getTableName()))) {
						parsed = SqlStatement.parse("Select * FROM "
								+ select.getTableName()
								+ " WHERE UserId IN (SELECT Id FROM Users)");

						// Use the parsed WHERE clause as the filter of the query
						currentInfo.getStatement().getSelect().setWhere(parsed.getSelect().getWhere());
					} else if ((StringUtils.equalsIgnoreCase(select.getTableName(),
							"Conversations"))
							&& !(select.getWhere() != null && hasGroupFilter(
									select.getWhere(), select.getTableName()))) {
						parsed = SqlStatement.parse("Select * FROM "
								+ select.getTableName()
								+ " WHERE GroupId IN (SELECT Id FROM Groups)");

						// Use the parsed WHERE clause as the filter of the query
						currentInfo.getStatement().getSelect().setWhere(parsed.getSelect().getWhere());
					}
				}
			}
		}

		response.setQueryContext(currentInfo);

		return super.execute(response, request, level);
	}

	/**
	 * Returns true when the filter tree holds an IN or = comparison on the table's key column:
	 * GroupId for Plans, GroupMembers and, when user scoped, Conversations; PlanId for Tasks;
	 * UserId for the seven user tables. For example, GroupId = 'g1' AND Title = 'x' counts, but
	 * GroupId = 'g1' OR Title = 'x' does not.
	 */
	private boolean hasGroupFilter(FilterExpression filters, String tableName)
			throws SchemaException {
		if (filters instanceof LogicalFilter) {
			LogicalFilter logical = (LogicalFilter) filters;
			// Only AND branches are searched. OR and other operators fall through to false,
			// because a key filter on one side of an OR does not bound every row.
			if (logical.getOperator() == LogicalOperator.And) {
				if (hasGroupFilter(logical.getLeft(), tableName)) {
					return true;
				}
				return hasGroupFilter(logical.getRight(), tableName);
			}

		} else if (filters instanceof ComparisonFilter) {
			// A comparison: check if the table is filtered on its key column
			ComparisonFilter filter = (ComparisonFilter) filters;

			ComparisonOperator op = filter.getOperator();

			if ((StringUtils.equalsIgnoreCase(tableName, "Plans") || StringUtils.equalsIgnoreCase(tableName, "GroupMembers"))
					&& (op == ComparisonOperator.IN || op == ComparisonOperator.EQUAL)
					&& StringUtils.equalsIgnoreCase(filter.getColumnName(), "GroupId")) {
				return true;
			}
			if (StringUtils.equalsIgnoreCase(tableName, "Tasks")
					&& (op == ComparisonOperator.IN || op == ComparisonOperator.EQUAL)
					&& StringUtils.equalsIgnoreCase(filter.getColumnName(), "PlanId")) {
				return true;
			}
			// These key columns are recognised only for user-scoped connections, which matches the
			// rewrite branch in execute.
			if (userScoped) {
				if (StringUtils.equalsIgnoreCase(tableName, "Conversations")
						&& (op == ComparisonOperator.IN || op == ComparisonOperator.EQUAL)
						&& StringUtils.equalsIgnoreCase(filter.getColumnName(), "GroupId")) {
					return true;
				}

				if ((StringUtils.equalsIgnoreCase(tableName, "Contacts")
						|| StringUtils.equalsIgnoreCase(tableName, "Events")
						|| StringUtils.equalsIgnoreCase(tableName, "Files")
						|| StringUtils.equalsIgnoreCase(tableName, "Messages")
						|| StringUtils.equalsIgnoreCase(tableName, "CalendarView")
						|| StringUtils.equalsIgnoreCase(tableName, "EventOccurrences")
						|| StringUtils.equalsIgnoreCase(tableName, "Calendars"))
						&& (op == ComparisonOperator.IN || op == ComparisonOperator.EQUAL)
						&& StringUtils.equalsIgnoreCase(filter.getColumnName(), "UserId")) {
					return true;
				}
			}

		}

		return false;
	}
}
