/*
 * Names connection settings; each constant's name is the setting name that is looked up.
 */
package EvneRel;

/**
 * Connection settings read through ConnectionProperties.getIntSetting.
 */
enum ConnectionSetting {
    PageBufferMaxPages
}
