package EvneRel;

/**
 * Visits query nodes, giving results of type R with a parameter of type P.
 */
public interface NodeVisitor<R, P> {
}
