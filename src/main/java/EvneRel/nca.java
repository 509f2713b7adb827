/*
 * Parses a spec into a prefix and a list of wildcard patterns, then answers whether a path is
 * skipped and how long the prefix is. b must run before c, and calling b again adds patterns to
 * the ones already held.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tells which listed paths to skip and which prefix to strip, from a spec of the form
 * "prefix;glob;glob..." where '*' matches any run of characters and '?' one.
 */
class nca {
    private String prefix = "";
    private final List<Pattern> skipped = new ArrayList<>();

    void b(String spec) {
        // The first part is always the prefix, and empty parts are skipped; e.g. "/root;*.tmp;"
        // gives prefix /root and one pattern.
        String[] parts = spec == null ? new String[0] : spec.split(";");
        prefix = parts.length > 0 ? parts[0] : "";
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                skipped.add(StringUtils.wildcardPattern(parts[i], "*", "?", 0));
            }
        }
    }

    /** True when the path is to be skipped. */
    boolean c(String path) {
        for (Pattern p : skipped) {
            // A path must match a pattern in full; containing a match is not enough.
            if (p.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    String a() {
        return prefix;
    }

    int d() {
        return prefix.length();
    }
}
