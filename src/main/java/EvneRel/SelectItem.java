/*
 * Base type of query expressions, each exposing only a name.
 */
package EvneRel;

/**
 * An expression of a query: a column, a literal or a function call.
 */
public abstract class SelectItem {
    public abstract String getName();
}
