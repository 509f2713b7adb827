/*
 * Builds an HTTP proxy from the record's proxy settings.
 */
package EvneRel;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Proxy options of a request record.
 */
final class pob {
    private pob() {
    }

    /** The proxy named by the record's "proxyhost" and "proxyport", or none. */
    static Proxy e(zce rec) {
        String host = rec.c("proxyhost");
        // When a host is set, proxyport must hold an integer, or parseInt throws
        // NumberFormatException.
        return mse.H(host) ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(rec.c("proxyport"))));
    }
}
