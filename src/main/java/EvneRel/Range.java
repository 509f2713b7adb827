package EvneRel;

/* A closed range of values with left and right links. */
class Range {
    public long start = -1;
    public long end = -1;
    public Range left = null;
    public Range right = null;
    
    public Range(long n) { 
        start = n; end = start; 
    }
    
    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }
    
    /**
     * Both ends are inclusive, so Range(5, 7) has length 3 and Range(5) has length 1.
     */
    public long length() {
        return end - start + 1;
    }
}
