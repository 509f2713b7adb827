/*
 * Holds a connection's string settings, with names folded to lower case so that any spelling finds
 * them. A separate table keeps objects stored with the connection.
 */
package EvneRel;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of a connection (names in any case) and its attributes (objects kept with it,
 * such as the "statestore").
 */
public class ConnectionProperties {
    private final Properties settings = new Properties();
    private final Hashtable<String, Object> attributes = new Hashtable<>();

    public void set(String name, String value) {
        // Lower-casing on both set and get makes "BaseURL" and "baseurl" the same setting.
        settings.setProperty(name.toLowerCase(), value);
    }

    public String getValue(String name) {
        return settings.getProperty(name.toLowerCase());
    }

    public int getInt(String name, int defaultValue) {
        return StringUtils.toInt(getValue(name), defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getValue(name), defaultValue);
    }

    public int getIntSetting(ConnectionSetting setting, int defaultValue) {
        // The lookup uses the enum constant's name, so PageBufferMaxPages reads the setting
        // pagebuffermaxpages.
        return getInt(setting.name(), defaultValue);
    }

    /** The settings, keyed by lower-case name. */
    public Properties getProperties() {
        // Returns the Properties itself, not a copy; names put into it directly are not
        // lower-cased.
        return settings;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        // Hashtable rejects a null name or value with NullPointerException.
        attributes.put(name, value);
    }
}
