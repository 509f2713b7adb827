/*
 * A subclass calls initialize with the record, sets the URL and paging fields, and then calls
 * execute, which fetches one page per call. execute picks the URL, parses the JSON, turns each
 * item into a flat MetadataRow, cuts the rows to the offset and limit window if asked, fills key
 * columns from the WHERE and hands each row to processRow. execute reads rows@next from the
 * record, so a next link written out with the last row can drive the following call.
 */
package EvneRel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs one GET against the service for a query and writes the rows to the record: the bearer
 * token is the connection's "OAuthAccessToken"; a continuation token in "rows@next" is fetched
 * as it is; nested objects are flattened to a_b names; the service's next link is put on the
 * page's last row as "rows@next" (and "meta:nextpage"); an error reply becomes a SchemaException
 * with the HTTP status as its code.
 */
abstract class RestQueryBase {
    protected ColumnRecord record;
    protected ColumnRecord context;
    /**
     * The record's connection object; fetch takes the token and Timeout from it.
     */
    protected ConnectionProperties options;
    /**
     * Starts empty on each initialize, and execute reads customurlparams from it, so that value
     * must be set after initialize.
     */
    protected ConnectionProperties config;
    /**
     * Must be set before execute; its key columns are filled from the WHERE on every row.
     */
    protected UrlParams queryParams;
    protected String apiVersion;
    protected String lookupMode;
    protected String endpointUrl;
    /**
     * URL precedence in execute: requestUrl first, then endpointUrl, then a URL derived from the
     * entity.
     */
    protected String requestUrl;
    protected String resultType;
    protected String dateFormat;
    /**
     * $top is sent only when pagingEnabled is true and pageSize is above zero.
     */
    protected int pageSize;
    protected boolean expandAll;
    protected boolean supportsSearch;
    protected boolean supportsCount;
    protected boolean supportsGetById = true;
    protected boolean pagingEnabled;
    protected boolean sortable = true;

    protected void initialize(ColumnRecord record) {
        this.record = record;
        this.context = record;
        this.options = (ConnectionProperties) record.getObject("connection");
        this.config = new ConnectionProperties();
    }

    protected void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * When true, execute keeps only the query's offset and limit window of each fetched page.
     */
    protected boolean useClientSidePaging() {
        return false;
    }

    /** Writes one row to the record. */
    protected void processRow(MetadataRow row) throws SchemaException {
        // Every value of the row, null included, is set before endRow closes the row.
        for (Map.Entry<String, String> e : row.getValues().entrySet()) {
            record.set(e.getKey(), e.getValue());
        }
        record.endRow();
    }

    protected void execute(ColumnRecord record) throws SchemaException {
        QueryRequest query = (QueryRequest) record.getObject("query");
        // A continuation link is used as it is, with no entity name or extra parameters added.
        String url = record.getString("rows@next");
        if (StringUtils.isEmpty(url)) {
            if (!StringUtils.isEmpty(requestUrl)) {
                url = requestUrl;
            } else if (!StringUtils.isEmpty(endpointUrl)) {
                url = endpointUrl;
            } else {
                url = defaultUrl(record, query.getEntity().getName());
            }
            if (url.endsWith("/")) {
                // A URL ending in / gets the lowercased entity name appended, so entity Users
                // after a base ending in / fetches .../users.
                url += query.getEntity().getName().toLowerCase();
            }
            List<String> params = new ArrayList<>();
            if (pagingEnabled && pageSize > 0) {
                params.add("$top=" + pageSize);
            }
            if (!StringUtils.isEmpty(config.getValue("customurlparams"))) {
                params.add(config.getValue("customurlparams"));
            }
            if (!params.isEmpty()) {
                // With pageSize 50 and custom params a=b this appends ?$top=50&a=b, or
                // &$top=50&a=b when the URL already has a query.
                url += (url.contains("?") ? "&" : "?") + String.join("&", params);
            }
        }
        JsonObject body = JsonParser.parseString(fetch(url, options)).getAsJsonObject();
        List<MetadataRow> rows = new ArrayList<>();
        JsonElement value = body.get("value");
        // A "value" array is a collection, giving one row per element; otherwise the whole reply
        // is one entity and one row.
        if (value != null && value.isJsonArray()) {
            for (JsonElement e : (JsonArray) value) {
                MetadataRow row = new MetadataRow();
                flatten(e.getAsJsonObject(), "", row);
                rows.add(row);
            }
        } else {
            MetadataRow row = new MetadataRow();
            flatten(body, "", row);
            rows.add(row);
        }
        JsonElement next = body.get("@odata.nextLink");
        // The next link goes on the last row only, after that row's data, so it is written out
        // with that row.
        if (next != null && !rows.isEmpty()) {
            rows.get(rows.size() - 1).set("rows@next", next.getAsString());
            rows.get(rows.size() - 1).set("meta:nextpage", next.getAsString());
        }
        SelectQuery statement = query.getStatement();
        if (useClientSidePaging()) {
            // The offset is clamped to 0..size and the end to the size: 10 rows, offset 3 and
            // limit 5 keep indices 3 to 7; limit 0 keeps everything from the offset on.
            int from = Math.min(rows.size(), Math.max(0, statement.getOffset()));
            int to = statement.getLimit() > 0 ? Math.min(rows.size(), from + statement.getLimit()) : rows.size();
            rows = rows.subList(from, to);
        }
        for (MetadataRow row : rows) {
            for (String key : queryParams.getKeyColumns()) {
                String keyValue = PropertyUtils.getFilterValue(statement.getWhere(), key);
                // A key the reply omits but the WHERE fixes, for example Id = '5', is copied onto
                // the row; values that came from the reply are kept.
                if (keyValue != null && row.get(key) == null) {
                    row.set(key, keyValue);
                }
            }
            processRow(row);
        }
    }

    /**
     * The table's href when it needs no values, else the base URL, "me/" unless the entity is
     * users or groups or the credentials are app-only, and the lowercased entity name.
     */
    private String defaultUrl(ColumnRecord record, String entity) throws SchemaException {
        EntityDescriptor table = PropertyUtils.findTable(record, entity, false);
        String href = table == null ? null : table.getProperty("other:TableHref");
        // An href containing { has placeholders that need values, so it isn't used.
        if (href != null && !href.contains("{")) {
            return href;
        }
        boolean me = !entity.equalsIgnoreCase("users") && !entity.equalsIgnoreCase("groups")
                && !ConnectorRegistry.isAppOnly(options);
        // Example: entity Users gives the base URL plus users; entity Messages with delegated
        // credentials gives the base plus me/messages.
        return ConnectorRegistry.baseUrl + (me ? "me/" : "") + entity.toLowerCase();
    }

    /**
     * Sets each field of the object on the row: a nested object's fields as a_b, an array as its
     * JSON text.
     */
    static void flatten(JsonObject object, String prefix, MetadataRow row) {
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) {
                // The prefix grows one level at a time: {"a":{"b":{"c":1}}} gives a_b_c = 1.
                flatten(v.getAsJsonObject(), prefix + e.getKey() + "_", row);
            } else if (v.isJsonNull()) {
                row.set(prefix + e.getKey(), null);
            } else if (v.isJsonArray()) {
                // Example: {"c":[1,2],"d":null,"e":true} gives c = [1,2], d = null and e = true.
                row.set(prefix + e.getKey(), v.toString());
            } else {
                row.set(prefix + e.getKey(), v.getAsString());
            }
        }
    }

    /** The body of a GET with the connection's bearer token. */
    static String fetch(String url, ConnectionProperties options) throws SchemaException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (!StringUtils.isEmpty(options.getValue("OAuthAccessToken"))) {
                c.setRequestProperty("Authorization", "Bearer " + options.getValue("OAuthAccessToken"));
            }
            c.setRequestProperty("Accept", "application/json");
            // Timeout is in seconds; 0 (the default) or a negative value becomes 0, which
            // HttpURLConnection treats as no timeout.
            int timeout = options.getInt("Timeout", 0) * 1000;
            c.setConnectTimeout(Math.max(timeout, 0));
            c.setReadTimeout(Math.max(timeout, 0));
            int status = c.getResponseCode();
            // Error replies come through getErrorStream, which can be null; the text is then
            // empty.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                String message = text;
                try {
                    JsonObject error = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("error");
                    // An OData error body {"error":{"code":"X","message":"Y"}} becomes X: Y; any
                    // other body, including an empty one, stays the message.
                    message = error.get("code").getAsString() + ": " + error.get("message").getAsString();
                } catch (RuntimeException notJson) {
                    // the reply's text is the message
                }
                // The HTTP status, e.g. 404, becomes the exception code.
                throw new SchemaException(String.valueOf(status), message);
            }
            return text;
        } catch (IOException e) {
            // Connection and read failures map to code 500.
            throw new SchemaException("500", StringUtils.getMessage(e), e);
        }
    }
}
