/*
 * Single-value enum that ExpressionVisitorBase keeps as the kind of a visitor.
 */
package EvneRel;

/**
 * What a visitor of expressions is for.
 */
enum ExpressionKind {
    OperationExpression
}
