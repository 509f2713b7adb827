/*
 * Holds a dialect's identifier quoting format and whether it writes LIMIT/OFFSET; a() quotes a
 * name with that format.
 */
package EvneRel;

/**
 * How a dialect writes SQL: its identifier quoting (a format such as "\"%s\"" whose closing
 * character is doubled inside names) and whether it takes LIMIT/OFFSET.
 */
class chb {
    private final String quoteFormat;
    private final boolean writesLimit;

    chb(String quoteFormat, boolean writesLimit) {
        this.quoteFormat = quoteFormat;
        this.writesLimit = writesLimit;
    }

    /** The quoted identifier. */
    String a(String name) {
        // The format's last character is taken as the closing quote and doubled inside the name;
        // e.g. with "[%s]", a]b becomes [a]]b].
        String close = quoteFormat.substring(quoteFormat.length() - 1);
        return String.format(quoteFormat, name.replace(close, close + close));
    }

    boolean writesLimit() {
        return writesLimit;
    }
}
