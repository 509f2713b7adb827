package EvneRel;

/**
 * Compares values: numbers by their value, other values of one class by their natural order,
 * anything else by its text.
 */
class cqd {
    @SuppressWarnings({"unchecked", "rawtypes"})
    int a(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }
}
