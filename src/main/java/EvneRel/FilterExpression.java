package EvneRel;

/**
 * A node of a WHERE condition.
 */
public abstract class FilterExpression {
}
