/*
 * Opens the call with the given method, reads the whole reply as UTF-8, and turns any status of
 * 400 and above into an ade.
 */
package EvneRel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Makes calls: the body of the reply, or an ade with the HTTP status as its code and the
 * reply's text as its message.
 */
class wse {
    String a(rse call, String method) throws ade {
        try {
            HttpURLConnection c = call.open(method);
            int status = c.getResponseCode();
            // Error replies carry their text on the error stream, which may be null; the body is
            // then empty.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new ade(String.valueOf(status), body);
            }
            return body;
        } catch (IOException e) {
            throw new ore(e);
        }
    }
}
