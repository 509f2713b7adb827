/*
 * Fixes the chb settings to double-quoted identifiers with no LIMIT written.
 */
package EvneRel;

/**
 * Oracle's way of writing SQL: double-quoted identifiers, paging by ROWNUM rather than LIMIT.
 */
class cjb extends chb {
    cjb() {
        super("\"%s\"", false);
    }
}
