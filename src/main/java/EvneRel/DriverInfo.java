/*
 * Lets a caller ask a JDBC driver description for the driver's name.
 */
package EvneRel;

/**
 * Describes a JDBC driver.
 */
interface DriverInfo {
    String getDriverName();
}
