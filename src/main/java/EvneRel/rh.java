/*
 * Callback that receives each remote listing entry with its path, folder flag, size and modified
 * text.
 */
package EvneRel;

/**
 * Receives the entries of a remote listing.
 */
interface rh {
    void a(String path, boolean folder, long size, String modified, String extra);
}
