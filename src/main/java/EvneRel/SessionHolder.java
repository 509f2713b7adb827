package EvneRel;

import java.util.Hashtable;

/**
 * This holds session object references.
 *
 */
class SessionHolder {
    /** Contains the transport handler reference. */
    private wld handler;
    
    /** Contains the entries by key. */
    private Hashtable entries;
    
    /**
     * Sets the transport handler references.
     */
    public void setHandler(wld handler) {
        this.handler = handler;
    }
    
    /**
     * Gets the transport handler references.
     */
    public wld getHandler() {
        return handler;
    }
    
    /**
     * Removes the entry with the specified key from the entries.
     */
    public void removeEntry(String key) {
        // No-op when mse.H(key) holds or entries is null, so callers need not check first.
        if (mse.H(key) || entries == null) {
            return;
        }
        entries.remove(key);
    }
}
