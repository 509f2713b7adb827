/*
 * Carries the settings of one HTTP request, which are set through the short setters and read by
 * rse when it opens the connection.
 */
package EvneRel;

import java.net.Proxy;

/**
 * An HTTP request to make: its URL, authorization, accepted and sent content types, the
 * configuration it takes its "timeout" (seconds) from, and its proxy.
 */
class cte {
    /**
     * May be null, in which case rse uses a timeout of 0, which HttpURLConnection treats as no
     * limit.
     */
    final gde config;
    final Proxy proxy;
    String url;
    String authorization;
    String accept;
    String contentType;

    cte(gde config, Proxy proxy) {
        this.config = config;
        this.proxy = proxy;
    }

    void aa(String url) {
        this.url = url;
    }

    void d(String authorization) {
        this.authorization = authorization;
    }

    void a(String accept) {
        this.accept = accept;
    }

    void m(String contentType) {
        this.contentType = contentType;
    }
}
