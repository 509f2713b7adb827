/*
 * Fetches a URL with a timeout. In version 2 it first obtains a session token with a PUT and sends
 * it as a header on the GET, while version 1 skips the token step. Set the URL with z and the
 * timeout with m before calling o(); the defaults are version 2 and a timeout of 0.
 */
package EvneRel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * A GET of a URL with a timeout; the JVM's proxy settings apply. Version 1 of the metadata
 * protocol (l) asks with no session token; version 2 first PUTs for one at latest/api/token on
 * the same host and sends it along.
 */
class ivd {
    private final Properties settings;
    private int timeoutSeconds;
    /**
     * Defaults to the token flow, and l(1) turns it off.
     */
    private int version = 2;
    private String url;

    ivd(Properties settings, Object owner) {
        this.settings = settings == null ? new Properties() : settings;
    }

    void m(int seconds) {
        timeoutSeconds = seconds;
    }

    /** A setting of the request, or null. */
    String x(String name) {
        return settings.getProperty(name);
    }

    void l(int version) {
        this.version = version;
    }

    void z(String url) {
        this.url = url;
    }

    /** The body of the reply; an IOException for an error status or no answer. */
    byte[] o() throws IOException {
        String token = null;
        if (version != 1) {
            HttpURLConnection put = open(new URL(new URL(url), "/latest/api/token").toString());
            put.setRequestMethod("PUT");
            // Asks for a token lifetime of 21600 seconds, which is six hours.
            put.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "21600");
            // The reply body is the token, and trim drops surrounding whitespace such as a
            // trailing newline.
            token = new String(read(put)).trim();
        }
        HttpURLConnection c = open(url);
        if (token != null) {
            c.setRequestProperty("X-aws-ec2-metadata-token", token);
        }
        return read(c);
    }

    private HttpURLConnection open(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // Seconds are converted to milliseconds, and 0 means no limit for HttpURLConnection.
        c.setConnectTimeout(timeoutSeconds * 1000);
        c.setReadTimeout(timeoutSeconds * 1000);
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        // getInputStream throws an IOException for an error status, and the stream is closed after
        // reading.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
