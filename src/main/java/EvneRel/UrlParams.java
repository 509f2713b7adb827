/*
 * Collects the query-string parameters of one request from a parsed filter. normalize copies the
 * start and end time values out of the filter into an ordered map, and toQueryString joins them as
 * name=value pairs. The same filter answers getEntityId. Options, custom parameters and key
 * columns are stored alongside, and the key columns are exposed only after setIncludeKeys(true).
 */
package EvneRel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * URL query parameters of a request, taken from the query's filter: the entity id, and after
 * normalize the time window (startDateTime from Start_DateTime, endDateTime from End_DateTime).
 * Also the options and the key columns of the request.
 */
class UrlParams {
    private final FilterExpression criteria;
    /**
     * LinkedHashMap keeps insertion order, so startDateTime is always written before endDateTime.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> options = new ArrayList<>();
    private String customParams;
    /**
     * Starts as an empty array, so getKeyColumns returns no columns until setKeyColumns is called.
     */
    private String[] keyColumns = new String[0];
    private boolean includeKeys;

    UrlParams() {
        this(null);
    }

    UrlParams(FilterExpression criteria) {
        this.criteria = criteria;
    }

    /** The id the filter gives the entity: its Id, or for EventOccurrences its Events_Id. */
    String getEntityId(String entityName) {
        return Office365Query.findFilterValue(criteria,
                StringUtils.equalsIgnoreCase(entityName, "eventoccurrences") ? "Events_Id" : "Id");
    }

    void normalize() {
        // Each pair maps a filter column to its query parameter name; an empty or missing filter
        // value adds no parameter, so a filter with only Start_DateTime yields just startDateTime.
        String[][] names = {{"Start_DateTime", "startDateTime"}, {"End_DateTime", "endDateTime"}};
        for (String[] n : names) {
            String value = Office365Query.findFilterValue(criteria, n[0]);
            if (!StringUtils.isEmpty(value)) {
                params.put(n[1], value);
            }
        }
    }

    String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            // Only values are URL-encoded and keys are written as they are; the first pair gets no
            // leading '&', e.g. two entries give "startDateTime=...&endDateTime=...".
            sb.append(sb.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(StringUtils.urlEncode(p.getValue()));
        }
        return sb.toString();
    }

    void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    String getCustomParams() {
        return customParams;
    }

    void addOption(String option) {
        options.add(option);
    }

    void setKeyColumns(String[] keyColumns) {
        this.keyColumns = keyColumns;
    }

    /** Whether the filter's values of the key columns are put into rows that lack them. */
    void setIncludeKeys(boolean includeKeys) {
        this.includeKeys = includeKeys;
    }

    String[] getKeyColumns() {
        // With includeKeys false a fresh empty array is returned, so callers see no key columns
        // even after setKeyColumns.
        return includeKeys ? keyColumns : new String[0];
    }
}
