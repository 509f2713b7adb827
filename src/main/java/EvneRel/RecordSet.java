package EvneRel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds a list of hrd alternatives.
 *
 */
public class RecordSet {
    /** Individual record. */
    private List<hrd> alternatives;
    
    /** The resolved record. */
    private hrd compiled;
    
    private boolean distinct;
    
    /**
     * Constructs a new record set with the specified components.
     */
    public RecordSet(List<hrd> alternatives, boolean distinct) {
        // Keeps the given list itself without copying it. Later changes to that list show through.
        this.alternatives = alternatives;
        this.distinct = distinct;
    }
    
    /**
     * Constructs a new record set holding a single record.
     */
    public RecordSet(
    boolean negative, String operator, Boolean resolved, utd range) {
        this(negative, operator, resolved, range, false);
    }
    
    /**
     * Constructs a new record set holding a single record.
     */
    public RecordSet(
    boolean negative, String operator, Boolean resolved,
    utd range, boolean distinct
    ) {
        this(
        new hrd(negative, operator, resolved, false, range),
        distinct);
    }
    
    /**
     * Constructs a new record set with the specified record.
     */
    private RecordSet(hrd alternative, boolean distinct) {
        alternatives = new ArrayList<hrd>();
        alternatives.add(alternative);
        this.distinct = distinct;
    }
    
    public boolean isDistinct() {
        return distinct;
    }
    
    /**
     * Combines each record of this set with each record of the other set.
     *
     * @param other the other record set
     * @param matcher the matcher used to combine records
     *
     * @return the combined set
     *
     * @throws Exception if an error occurs while combining the records
     */
    public RecordSet crossProduct(
    RecordSet other, cqd matcher) throws Exception {
        List list = new ArrayList();
        
        // Gives |this| × |other| records, and none if either set is empty. The result is distinct
        // if either input is.
        for (hrd alternative : alternatives) {
            for (hrd criteria : other.alternatives) {
                list.add(alternative.a(criteria, matcher));
            }
        }
        
        return new RecordSet(list, distinct || other.distinct);
    }
    
    /**
     * Unions this set with another set.
     *
     * @param other the record set to be unioned
     *
     * @return the new unioned set
     */
    public RecordSet union(RecordSet other) {
        // Pairs that left.a(right, false) cannot combine keep both records. The HashSet removes
        // duplicates and does not keep the original order. An empty other gives an empty result.
        HashSet set = new HashSet();
        
        for (hrd left : alternatives) {
            for (hrd right : other.alternatives) {
                hrd union = left.a(right, false);
                if (union == null) {
                    set.add(left);
                    set.add(right);
                }
                else {
                    set.add(union);
                }
            }
        }
        
        List list = new ArrayList();
        for (Object object : set) {
            list.add(object);
        }
        return new RecordSet(list, distinct || other.distinct);
    }
    
    /**
     * Merges the records of this set into a single record.
     *
     * @param matcher the matcher used to merge records
     *
     * @return the new record set
     *
     * @throws Exception if an error occurs while merging record
     */
    public RecordSet merge(cqd matcher) throws Exception {
        // Needs at least one alternative, because get(0) throws on an empty list.
        hrd merged = alternatives.get(0).g();
        for (int i = 1; i < alternatives.size(); i++) {
            merged = merged.a(alternatives.get(i).g(), matcher);
        }
        
        return new RecordSet(merged, distinct);
    }
    
    /**
     * Compiles record set to a single record.
     */
    public void compile() {
        // Needs at least one alternative. isAlwaysTrue and isAlwaysFalse read compiled, so compile
        // must run first.
        hrd resolved = alternatives.get(0);
        for (int i = 1; i < alternatives.size(); i++) {
            resolved = resolved.a(alternatives.get(i), true);
        }
        
        compiled = resolved;
    }
    
    public boolean isAlwaysTrue() {
        return compiled.d();
    }
    
    public boolean isAlwaysFalse() {
        return compiled.e();
    }
    
    /**
     * Gets whether or not that this set has multiple records.
     *
     * @return true if the set has more than one record, or else false
     */
    public boolean hasMultiple() {
        return alternatives.size() > 1;
    }
    
    /**
     * Gets the list of records from this set.
     *
     * @return the records of this set
     */
    public List<hrd> getAlternatives() {
        // Returns the live list, not a copy.
        return alternatives;
    }
    
}
