/*
 * Opens the HTTP connection described by a cte, applying its method, timeout and headers, and e()
 * disconnects it. open must come before e. A second open replaces the stored connection, so only
 * the latest one is disconnected.
 */
package EvneRel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One call of a request: its connection, opened by open and closed by e.
 */
class rse {
    final cte request;
    private HttpURLConnection connection;

    rse(cte request) {
        this.request = request;
    }

    HttpURLConnection open(String method) throws IOException {
        connection = (HttpURLConnection) new URL(request.url).openConnection(request.proxy);
        connection.setRequestMethod(method);
        // The config timeout is in seconds, so "30" gives 30000 ms; with no config the timeout is
        // 0, meaning no limit.
        int timeout = request.config == null ? 0 : 1000 * Integer.parseInt(request.config.getProperty("timeout", "0"));
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Each header is set only when the request carries a value for it.
        if (request.authorization != null) {
            connection.setRequestProperty("Authorization", request.authorization);
        }
        if (request.accept != null) {
            connection.setRequestProperty("Accept", request.accept);
        }
        if (request.contentType != null) {
            connection.setRequestProperty("Content-Type", request.contentType);
        }
        return connection;
    }

    void e() {
        // Does nothing when open has not been called.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
