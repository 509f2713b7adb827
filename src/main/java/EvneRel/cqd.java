/*
 * Orders two values, trying numeric order first so that "10" and 9 compare as the numbers 10 and
 * 9.
 */
package EvneRel;

/**
 * Compares values: numbers (and text that reads as one) by their value, other values of one
 * class by their natural order, anything else by its text.
 */
class cqd {
    @SuppressWarnings({"unchecked", "rawtypes"})
    int a(Object x, Object y) {
        Double dx = number(x);
        Double dy = number(y);
        if (dx != null && dy != null) {
            return Double.compare(dx, dy);
        }
        // Reached when either side is not numeric; e.g. "b" and "a", both String, use
        // String.compareTo, while values of different classes fall back to text order.
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    /** The value as a number, or null when it is none. */
    private static Double number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        // Text that does not parse as a number gives null, and the pair then skips numeric
        // comparison.
        try {
            return Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
