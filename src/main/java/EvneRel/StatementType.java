/*
 * The four statement kinds the parser can produce.
 */
package EvneRel;

public enum StatementType {
    SELECT, INSERT, UPDATE, DELETE
}
