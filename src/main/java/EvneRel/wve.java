/*
 * Receives each item of a reply as a zce record and may throw ade.
 */
package EvneRel;

/**
 * Called back once for each item of a reply.
 */
interface wve {
    void a_(zce rec) throws ade;
}
