/*
 * Interface for query nodes that accept a node visitor and copy themselves.
 */
package EvneRel;

public interface QueryVisitor<P> {
	<R> void accept(final NodeVisitor<R, P> visitor) throws Exception;

	QueryVisitor<P> copy();
}
