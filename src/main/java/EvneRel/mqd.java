/*
 * Marker interface with no methods; implementing it adds no behaviour.
 */
package EvneRel;

public interface mqd {
}
