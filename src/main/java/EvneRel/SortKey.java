package EvneRel;

/**
 * A key that shared sort code orders by.
 */
class SortKey {
}
