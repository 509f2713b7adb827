/*
 * Reads query results page by page on a background thread, following continuation tokens, and
 * fills a PageBuffer exposed through getPageBuffer. Each fetchPage call takes the next token from
 * the shared pendingTokens queue and sends it as the rows@next parameter. It then appends the
 * returned rows and queues the token found on the last row, plus any tokens held in the
 * connection's state store. The worker keeps fetching until the first page is done and the queue
 * is empty, then marks the buffer finished. startWorker begins reading and close interrupts the
 * worker.
 */
package EvneRel;

import java.util.Hashtable;
import java.util.List;

class PagedResultReader extends PagedReaderBase {
	private Thread worker = null;
	private PageBuffer pageBuffer;
	private boolean firstPass;
	private String currentToken = null;
	private String lastToken;
	private int timeoutMillis;
	private Exception workerError;
	private ConnectionProperties connProps;
	private String[] selectedColumns;
	private QueryContext queryInfo;

	public PagedResultReader(DataProvider provider, ConnectionProperties props, ColumnRecord meta, Hashtable tableInfo,
			ExecutionContext response, QueryContext queryInfo, Object formatter, int options)
			throws SchemaException {
		super(provider, props, meta, tableInfo, response, queryInfo, formatter, options);

		this.queryInfo = queryInfo;
		connProps = props;
		
		// PageBufferMaxPages defaults to 15 here.
		pageBuffer = new PageBuffer(props.getIntSetting(ConnectionSetting.PageBufferMaxPages, 15), props);

		// Timeout is in seconds, so 30 becomes 30000 ms. Zero, or any negative result such as the
		// -1 default times 1000, is stored as -1.
		timeoutMillis = StringUtils.toInt(props.getValue("Timeout"), -1);
		timeoutMillis *= 1000;

		if (timeoutMillis <= 0)
			timeoutMillis = -1;
		
		// firstPass makes the worker fetch once even though the token queue starts empty.
		firstPass = true;
		initPageBuffer();
	}

	@Override
	public boolean moveFirst() throws Exception {
		throw new SchemaException("", Messages.get("Feature is not supported."));
	}

	public PageBuffer getPageBuffer() {
		return pageBuffer;
	}

	@Override
	public String getCurrentToken() throws Exception {
		return currentToken;
	}

	@Override
	public void addToken(String token) {
		if (StringUtils.isEmpty(token)) {
			return;
		}

		// Only consecutive repeats are dropped: adding a, a, b queues a and b, but a, b, a queues
		// all three.
		if (StringUtils.isEmpty(lastToken) || !lastToken.equals(token)) {
			pendingTokens.add(token);
			lastToken = token;
		} else {
			return;
		}
	}

	@Override
	public void close() throws Exception {
		try {
			if (worker != null) {
				worker.interrupt();
			}
		} finally {
			// In finally, so the base reader closes even if interrupting the worker throws.
			super.close();
		}
	}

	public void startWorker() {
		// The null check means repeated calls start only one worker; as a daemon thread it does
		// not keep the JVM alive.
		if (worker == null) {
			worker = new WorkerThread();
			worker.setDaemon(true);
			worker.start();
		}
	}

	public Exception getWorkerError() {
		return workerError;
	}

	@Override
	protected List<MetadataRow> readMetadataRows() throws Exception {
		throw new SchemaException("", Messages.get("Feature is not supported."));
	}

	private boolean hasPendingTokens() {
		if (pendingTokens.size() > 0) {
			return true;
		}
		return false;
	}

	private void fetchPage() throws Exception {
		Hashtable params = parameters;
		String nextToken = null;
		if (pendingTokens.size() > 0) {
			nextToken = pendingTokens.removeFirst();
		}

		// With no token, the first page uses parameters unchanged; otherwise rows@next goes into
		// the table from copyParameters rather than into parameters itself.
		if (!StringUtils.isEmpty(nextToken)) {
			params = copyParameters(parameters);
			params.put("rows@next", nextToken);
			currentToken = nextToken;
		}

		// A zero lastFetchTime marks the start of reading, so both the clock and rowCount are
		// reset.
		if (lastFetchTime == 0) {
			lastFetchTime = System.currentTimeMillis();
			rowCount = 0;
		}
		
		ResponsePage page = executor.execute(connection, table, params);

		checkResponse(connProps, page);

		List rows = page.getRows();
		rowCount += rows.size();
		if (rows.size() > 0) {
			appendRows(pageBuffer, rows);
			// The next token comes from the last row. A token equal to the one just used is not
			// queued, so a page that points to itself ends the loop instead of repeating.
			nextToken = ((MetadataRow) rows.get(rows.size() - 1)).getValue("rows@next");
			// Add the next token to the queue
			if (!StringUtils.isEmpty(nextToken) && (StringUtils.isEmpty(currentToken) || !currentToken.equals(nextToken))) {
				pendingTokens.add(nextToken);
			}
		}

		// Add the tokens kept in the state store
		if (connection.getAttribute("statestore") != null) {
			// State-store tokens are appended on each fetch, after the page's own next token.
			TokenList tokens = (TokenList) ((StateStore) connection.getAttribute("statestore"))
					.get("tokenlist");
			if (tokens != null) {
				String[] tokenArray = tokens.getTokens();
				for (int i = 0; i < tokenArray.length; i++) {
					pendingTokens.add(tokenArray[i]);
				}
			}
		}

		// lastToken tracks the tail of the queue, the last token queued, so addToken's duplicate
		// check compares against it. The progress records the head, the next token fetched.
		if (pendingTokens.size() > 0) {
			lastToken = pendingTokens.getLast();
		} else {
			lastToken = null;
		}
		// The saved time is lastFetchTime before the update below: when reading began for the
		// first page, otherwise when the previous fetch ended.
		recordProgress(pendingTokens.peekFirst(), rows.size());
		lastFetchTime = System.currentTimeMillis();
		firstPass = false;
	}

	class WorkerThread extends Thread {
		@Override
		public void run() {
			try {
				// Runs at least once through firstPass, then while tokens remain, including any
				// that addToken queues from outside the thread.
				while (firstPass || hasPendingTokens()) {
					fetchPage();
				}
			} catch (Exception e) {
				// A missing-key error ends reading without failing when ThrowsKeyNotFound is
				// false; it is kept in suppressedError rather than workerError.
				if (StringUtils.isCausedBy(e, KeyNotFoundException.class)
						&& !connProps.getBoolean("ThrowsKeyNotFound", false)) {
					suppressedError = e;
					return;
				}
				workerError = e;
			} finally {
				// finish runs on every exit, whether the loop ends normally, fails or stops on a
				// suppressed error.
				pageBuffer.finish();
			}
		}
	}

	/**
	 * The buffer always takes the statement's columns. PageSize bounds its capacity; when it is
	 * absent or not a number the capacity stays unbounded.
	 */
	private void initPageBuffer() {
		if (queryInfo.getStatement().getStatementType() == StatementType.SELECT) {
			// Get the columns of the select statement
			selectedColumns = getSelectedColumns();
		} else {
			// Other statements will return only one result row
			selectedColumns = new String[]{"AffectRows"};
		}
		pageBuffer.configure(Integer.MAX_VALUE, selectedColumns);
		String pageSize = connProps.getValue("PageSize");
		if (pageSize != null) {
			try {
				int pgSizeInt = new Integer(pageSize);
				// Capacity counts values, not rows: PageSize 100 with 3 columns gives 300.
				pageBuffer.configure(pgSizeInt * selectedColumns.length, selectedColumns);
			} catch (Exception e) {
			}
		}
	}

	private String[] getSelectedColumns() {
		ColumnList columnCollection = queryInfo.getStatement().getQuery().getColumns();
		String[] columns = new String[columnCollection.size()];
		for (int i = 0; i < columnCollection.size(); i++) {
			columns[i] = (String) columnCollection.get(i);
		}
		return columns;
	}

	private void appendRows(PageBuffer buffer, List<MetadataRow> rows)
			throws SchemaException {
		RowBuffer pageRow = buffer.newRowBuffer();
		for (MetadataRow row : rows) {
			pageRow.nextRow();
			for (int i = 0; i < selectedColumns.length; i++) {
				// Values are stored by position in selectedColumns order, matching the columns
				// that initPageBuffer configured.
				pageRow.setValue(i, row.getValue(selectedColumns[i]));
			}
		}
		buffer.addRows(pageRow);
	}
	
	private void recordProgress(String nextToken, int rows) {
		PropertyUtils.saveProgress(connProps, nextToken, rows, lastFetchTime);
	}
}
