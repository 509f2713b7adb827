package EvneRel;

/**
 * A comparator for a set of hjb instances.
 *
 */
public class ColumnComparator extends mfc {
    /**
     * Creates an empty comparator.
     */
    public ColumnComparator() {
        super(new hjb[0]);
    }

    /**
     * Returns the columns as an array of hjb.
     */
    public hjb[] toArray() {
        return b.toArray(new hjb[b.size()]);
    }
    
    /**
     * The base treats every pair as equal and names no column. Subclasses override both.
     */
    public int compareColumns(hjb obj1, hjb obj2) {
        return 0;
    }
    
    protected String columnName(hjb obj) { return null; }
    
    @Override
    protected String a(Object obj) {
        return columnName((hjb)obj);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareColumns((hjb)obj1, (hjb)obj2);
    }
}
