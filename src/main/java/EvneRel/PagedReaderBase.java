/*
 * Shared setup for readers that fetch rows page by page. The constructor records the connection,
 * the table the query names and the parameters passed to the provider, and expands a '*' column
 * into the table's columns. Subclasses keep the current token, read rows and take further page
 * URLs, which addPage forwards to addToken.
 */
package EvneRel;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the readers that fetch a query's rows page by page through a provider. The reader is
 * the "pageprovider" of its queries: a page URL given to addPage is queued as a token. A '*' in
 * the query's columns stands for the table's columns.
 */
abstract class PagedReaderBase implements PageProvider {
    protected final DataProvider executor;
    protected final ConnectionProperties connection;
    protected final ColumnRecord meta;
    protected final Hashtable tableInfo;
    protected final ExecutionContext response;
    protected final Object formatter;
    protected final int options;
    protected final String table;
    protected final Hashtable<String, Object> parameters = new Hashtable<>();
    /**
     * Tokens of pages still to fetch; close empties it.
     */
    protected final LinkedList<String> pendingTokens = new LinkedList<>();
    protected long lastFetchTime;
    protected int rowCount;
    protected Exception suppressedError;

    PagedReaderBase(DataProvider provider, ConnectionProperties props, ColumnRecord meta, Hashtable tableInfo,
            ExecutionContext response, QueryContext queryInfo, Object formatter, int options) throws SchemaException {
        this.executor = provider;
        this.connection = props;
        this.meta = meta;
        this.tableInfo = tableInfo;
        this.response = response;
        this.formatter = formatter;
        this.options = options;
        this.table = queryInfo.getStatement().getQuery().getTableName();
        ColumnList columns = queryInfo.getStatement().getQuery().getColumns();
        // remove returns true only when "*" was among the columns. The star is then taken out and
        // each column that PropertyUtils finds for the table is added by name.
        if (columns.remove("*")) {
            // findColumns gets a new record that holds only the connection, and null for the two
            // arguments before the table name.
            ColumnRecord schema = new ColumnRecord();
            schema.put("connection", props);
            for (ColumnDefinition c : PropertyUtils.findColumns(schema, null, null, table)) {
                columns.add(c.columnName);
            }
        }
        // The provider finds the query under "statement" and this reader under "pageprovider",
        // through which further pages come back to addPage.
        parameters.put("statement", queryInfo.getStatement().getQuery());
        parameters.put("pageprovider", this);
    }

    public abstract boolean moveFirst() throws Exception;

    public abstract String getCurrentToken() throws Exception;

    public abstract void addToken(String token);

    protected abstract List<MetadataRow> readMetadataRows() throws Exception;

    @Override
    public void addPage(String url) {
        addToken(url);
    }

    @SuppressWarnings("unchecked")
    protected Hashtable<String, Object> copyParameters(Hashtable<String, Object> source) {
        // Hashtable.clone is shallow: the copy has its own entries but shares the values, such as
        // the statement and this reader.
        return (Hashtable<String, Object>) source.clone();
    }

    /** Refuses a missing page. */
    protected void checkResponse(ConnectionProperties props, ResponsePage page) throws SchemaException {
        // Only a null page is refused, with code 500; props is not read.
        if (page == null) {
            throw new SchemaException("500", "The provider gave no page.");
        }
    }

    public void close() throws Exception {
        // Closing here only empties pendingTokens.
        pendingTokens.clear();
    }
}
