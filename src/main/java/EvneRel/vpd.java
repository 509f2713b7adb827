/*
 * A public marker type with no methods; implementing it adds no behaviour.
 */
package EvneRel;

public interface vpd {
}
