/*
 * Represents a set of values as a list of intervals, with bounds compared through the cqd passed
 * to each call rather than one held by the set. intersect, union and complement each build a new
 * set and pass it through normalize. Their results are therefore sorted by low bound, hold no
 * empty intervals and never hold two parts that overlap or touch. The parts list is open to the
 * package, so a set made by the public constructor, or changed directly, holds whatever was added
 * until one of those operations runs.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of values as sorted, disjoint intervals. A null bound is unbounded.
 */
class utd {
    /** One interval: low and high bounds, each inclusive or not. */
    static final class Part {
        final Object low;
        final boolean lowIn;
        final Object high;
        final boolean highIn;

        Part(Object low, boolean lowIn, Object high, boolean highIn) {
            this.low = low;
            this.lowIn = lowIn;
            this.high = high;
            this.highIn = highIn;
        }
    }

    /**
     * Parts in the order they were added; only sets returned by normalize are sorted and disjoint.
     */
    final List<Part> parts = new ArrayList<>();

    private utd() {
    }

    /** The interval from low to high. */
    utd(Object low, boolean lowIn, Object high, boolean highIn) {
        parts.add(new Part(low, lowIn, high, highIn));
    }

    static utd all() {
        return new utd(null, false, null, false);
    }

    /**
     * A list with no parts also counts as empty, so a set that intersect left without parts
     * reports true.
     */
    boolean isEmpty(cqd m) {
        for (Part p : parts) {
            if (!empty(p, m)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the shape, so two parts that together cover every value still report false.
     */
    boolean isAll() {
        return parts.size() == 1 && parts.get(0).low == null && parts.get(0).high == null;
    }

    /**
     * Only a part bounded on both sides can be empty: [2,2] holds 2 and is kept, while [2,2) or
     * [5,3] hold nothing.
     */
    private static boolean empty(Part p, cqd m) {
        if (p.low == null || p.high == null) {
            return false;
        }
        int c = m.a(p.low, p.high);
        return c > 0 || (c == 0 && !(p.lowIn && p.highIn));
    }

    /** Compares two low bounds (null lowest, an inclusive bound before an exclusive one). */
    private static int lowOrder(Object a, boolean aIn, Object b, boolean bIn, cqd m) {
        if (a == null || b == null) {
            if (a != null) {
                return 1;
            }
            return b == null ? 0 : -1;
        }
        int c = m.a(a, b);
        // For equal values, Boolean.compare(bIn, aIn) gives -1 when only a is inclusive, so [3
        // sorts before (3.
        return c != 0 ? c : Boolean.compare(bIn, aIn);
    }

    /** Compares two high bounds (null highest, an inclusive bound after an exclusive one). */
    private static int highOrder(Object a, boolean aIn, Object b, boolean bIn, cqd m) {
        if (a == null || b == null) {
            if (a != null) {
                return -1;
            }
            return b == null ? 0 : 1;
        }
        int c = m.a(a, b);
        // For equal values, Boolean.compare(aIn, bIn) gives 1 when only a is inclusive, so 3] ends
        // after 3).
        return c != 0 ? c : Boolean.compare(aIn, bIn);
    }

    utd intersect(utd other, cqd m) {
        utd out = new utd();
        for (Part a : parts) {
            for (Part b : other.parts) {
                // Each pair keeps the later low and the earlier high, so [1,5] with (3,8) gives
                // (3,5]. Pairs that don't overlap give an empty part, which is dropped.
                boolean aLow = lowOrder(a.low, a.lowIn, b.low, b.lowIn, m) >= 0;
                boolean aHigh = highOrder(a.high, a.highIn, b.high, b.highIn, m) <= 0;
                Part p = new Part(aLow ? a.low : b.low, aLow ? a.lowIn : b.lowIn, aHigh ? a.high : b.high,
                        aHigh ? a.highIn : b.highIn);
                if (!empty(p, m)) {
                    out.parts.add(p);
                }
            }
        }
        return out.normalize(m);
    }

    /**
     * Only concatenates the parts; normalize then sorts them and joins those that overlap.
     */
    utd union(utd other, cqd m) {
        utd out = new utd();
        out.parts.addAll(parts);
        out.parts.addAll(other.parts);
        return out.normalize(m);
    }

    utd complement(cqd m) {
        utd out = new utd();
        // low starts unbounded, so the first gap runs from minus infinity up to the first part's
        // low.
        Object low = null;
        boolean lowIn = false;
        boolean open = true;
        for (Part p : normalize(m).parts) {
            // A part with no low bound leaves no gap before it.
            if (p.low != null) {
                // Each end of a gap takes the opposite inclusivity of the bound it meets, so the
                // complement of [1,3) is (,1) then [3,).
                out.parts.add(new Part(low, lowIn, p.low, !p.lowIn));
            }
            // Stays true after the loop only if the last part ends below infinity. With no parts
            // at all it stays true, and the result is the whole range.
            open = p.high != null;
            low = p.high;
            lowIn = !p.highIn;
        }
        if (open) {
            out.parts.add(new Part(low, lowIn, null, false));
        }
        return out.normalize(m);
    }

    /** Sorts the intervals, drops empty ones and joins those that overlap or touch. */
    private utd normalize(cqd m) {
        List<Part> sorted = new ArrayList<>();
        for (Part p : parts) {
            if (!empty(p, m)) {
                int at = sorted.size();
                // Insertion sort from the end; the strict > keeps parts with equal lows in their
                // original order.
                while (at > 0 && lowOrder(sorted.get(at - 1).low, sorted.get(at - 1).lowIn, p.low, p.lowIn, m) > 0) {
                    at--;
                }
                sorted.add(at, p);
            }
        }
        utd out = new utd();
        for (Part p : sorted) {
            Part last = out.parts.isEmpty() ? null : out.parts.get(out.parts.size() - 1);
            // Parts that touch at one value join only if that value is in one of them: [1,3) and
            // [3,5] become [1,5], but [1,3) and (3,5] stay apart.
            boolean joins = last != null && (last.high == null || p.low == null || m.a(p.low, last.high) < 0
                    || (m.a(p.low, last.high) == 0 && (p.lowIn || last.highIn)));
            if (joins) {
                // The joined part keeps the larger high, so a part nested inside the last one
                // changes nothing.
                boolean keepLast = highOrder(last.high, last.highIn, p.high, p.highIn, m) >= 0;
                out.parts.set(out.parts.size() - 1, new Part(last.low, last.lowIn, keepLast ? last.high : p.high,
                        keepLast ? last.highIn : p.highIn));
            } else {
                out.parts.add(p);
            }
        }
        return out;
    }
}
