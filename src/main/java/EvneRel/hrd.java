/*
 * Represents a condition over one value as a utd range plus flags, and combines conditions by
 * intersecting or uniting their value sets under a cqd comparator. Every result of a combination
 * or of g() is normalized: its negation is folded into the range, and resolved is set when the
 * range is empty (false) or covers everything (true).
 */
package EvneRel;

/**
 * A condition on one value: the value lies in range (or outside it when negative), unless
 * resolved says the condition is known to be true or false. operator names the comparison it came
 * from. A normalized condition has its negation folded into its range.
 */
class hrd {
    final boolean negative;
    final String operator;
    final Boolean resolved;
    final boolean normalized;
    final utd range;

    hrd(boolean negative, String operator, Boolean resolved, boolean normalized, utd range) {
        this.negative = negative;
        this.operator = operator;
        this.resolved = resolved;
        this.normalized = normalized;
        this.range = range;
    }

    /** The values that satisfy the condition. */
    private utd values(cqd m) {
        if (resolved != null) {
            // A resolved condition ignores range and negative: true yields utd.all(), and false
            // yields the range built from (0, false, 0, false).
            return resolved ? utd.all() : new utd(0, false, 0, false);
        }
        // Negation is applied by taking the complement of the range under the comparator.
        return negative ? range.complement(m) : range;
    }

    private static hrd of(String operator, utd values, cqd m) {
        Boolean known = null;
        if (values.isEmpty(m)) {
            known = Boolean.FALSE;
        } else if (values.isAll()) {
            known = Boolean.TRUE;
        }
        // The result is never negative because the values already account for negation, and it is
        // marked normalized so that g() returns it unchanged.
        return new hrd(false, operator, known, true, values);
    }

    /** The condition with its negation folded into its range. */
    hrd g() {
        // Only a condition that is not yet normalized is rebuilt, using a fresh comparator.
        return normalized ? this : of(operator, values(new cqd()), new cqd());
    }

    /** Both conditions (AND). */
    hrd a(hrd other, cqd matcher) {
        return of("AND", values(matcher).intersect(other.values(matcher), matcher), matcher);
    }

    /**
     * Either condition (OR). Unless forced, null when the result is not one interval, so that
     * the two are kept apart.
     */
    hrd a(hrd other, boolean force) {
        cqd m = new cqd();
        utd union = values(m).union(other.values(m), m);
        // Without force, a union with more than one part, such as x<1 OR x>5, returns null so the
        // caller keeps both conditions; ranges that unite into one part are merged.
        return !force && union.parts.size() > 1 ? null : of("OR", union, m);
    }

    /** Always true. */
    boolean d() {
        cqd m = new cqd();
        // A condition is always true when resolved is true, or when it is unresolved and its value
        // set covers everything.
        return Boolean.TRUE.equals(resolved) || (resolved == null && values(m).isAll());
    }

    /** Always false. */
    boolean e() {
        cqd m = new cqd();
        return Boolean.FALSE.equals(resolved) || (resolved == null && values(m).isEmpty(m));
    }
}
