/*
 * Holds the driver class name that subclasses set and leaves making a new DriverInfo to
 * createDriver.
 */
package EvneRel;

/**
 * Base of the driver descriptions: keeps the driver class name and makes fresh copies.
 */
abstract class BaseDriverInfo implements DriverInfo {
    private String driverClassName;

    protected void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    protected abstract DriverInfo createDriver();
}
