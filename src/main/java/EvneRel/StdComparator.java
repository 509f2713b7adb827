/*
 * Comparator of SortKey values as its own type, adding no methods.
 */
package EvneRel;

import java.util.Comparator;

interface StdComparator extends Comparator<SortKey> {

}
