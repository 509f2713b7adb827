/*
 * Reads the {tag} placeholders out of the connection's Url property and answers whether a Url
 * carries the filter, paging or count tags. Callers use these answers to decide which query
 * options to put into the request.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The query-option tags of the connection's Url, such as {filter}, {top}, {skip}, {orderby} and
 * {count}: the Url takes the options whose tags it holds.
 */
final class UrlParameterSupport {
    private UrlParameterSupport() {
    }

    static String[] getUrlTags(ConnectionProperties properties) {
        List<String> tags = new ArrayList<>();
        // A missing Url reads as empty and yields no tags; tag names are word characters only, so
        // {a-b} is not matched.
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(StringUtils.defaultIfNull(properties.getValue("Url"), ""));
        while (m.find()) {
            tags.add(m.group(1).toLowerCase());
        }
        return tags.toArray(new String[0]);
    }

    static boolean has(String url, String tag) {
        // The Url is lowercased but the tag is used as given, so callers pass lowercase tags; e.g.
        // "/items?{TOP}" matches "top".
        return url != null && url.toLowerCase().contains("{" + tag + "}");
    }

    static boolean supportsUrlFilter(ConnectionProperties properties, String url) {
        return has(url, "filter");
    }

    static boolean supportsUrlPaging(ConnectionProperties properties, String url) {
        // Either tag alone counts as paging support.
        return has(url, "top") || has(url, "skip");
    }

    static boolean supportsUrlCount(ConnectionProperties properties, String url) {
        return has(url, "count");
    }
}
