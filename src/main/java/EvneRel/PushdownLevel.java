/*
 * createReader picks one of these from how many of the asked features were pushed.
 */
package EvneRel;

/**
 * How much of a query the service does: nothing, part, or all of it.
 */
public enum PushdownLevel {
    None, Partial, Complete
}
