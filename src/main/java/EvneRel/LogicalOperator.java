/*
 * The two ways LogicalFilter joins conditions; NavigationHelper follows only And.
 */
package EvneRel;

public enum LogicalOperator {
    And, Or
}
