/*
 * Keeps one process-wide base URL, which register sets from a connection's settings. The two
 * credential switches are read from the settings given on each call.
 */
package EvneRel;

/**
 * The service's base URL and the credential modes, from the connection settings: "BaseURL"
 * (default the real service's), "AppOnly" (credentials of an app, with no signed-in user) and
 * "UserScoped" (user tables read for every user).
 */
final class ConnectorRegistry {
    static final String DEFAULT_BASE_URL = "https://graph.microsoft.com/v1.0/";
    /**
     * volatile, so a URL registered on one thread is seen on others; the last register call
     * applies to every connection.
     */
    static volatile String baseUrl = DEFAULT_BASE_URL;

    private ConnectorRegistry() {
    }

    /** Takes the base URL of the connection that owner works for. */
    static void register(Object owner, ConnectionProperties settings) {
        // The URL is stored with a trailing slash so that paths such as $metadata can be appended
        // directly: "svc/api" is stored as "svc/api/". An empty or missing setting restores the
        // default.
        String url = settings.getValue("BaseURL");
        if (StringUtils.isEmpty(url)) {
            baseUrl = DEFAULT_BASE_URL;
        } else if (url.endsWith("/")) {
            baseUrl = url;
        } else {
            baseUrl = url + "/";
        }
    }

    static boolean isAppOnly(ConnectionProperties settings) {
        return settings.getBoolean("AppOnly", false);
    }

    static boolean isUserScoped(ConnectionProperties settings) {
        return settings.getBoolean("UserScoped", false);
    }
}
