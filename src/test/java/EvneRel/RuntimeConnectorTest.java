/*
 * Exercises AttachmentDownloader, ConnectorBase and the instance-id lookup against the local
 * service. Setup writes attachment listings for three messages, each holding the base64 of "hello"
 * as content. request() builds the zce record the downloader reads, with the service URL, a token,
 * the message, user and attachment ids, and a qqb connection. Each case then adds a download
 * folder, an output stream or an encoding before calling a(). The instance-id test routes HTTP
 * through proxy system properties and clears xtc.a so that each lookup is made again.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuntimeConnectorTest extends ServiceTest {
    @BeforeAll
    static void start() throws Exception {
        String hello = Base64.getEncoder().encodeToString("hello".getBytes());
        service.write("users/u1/messages/m1/attachments", "[{'id':'a1','name':'note.txt','contentType':'text/plain','contentBytes':'"
                + hello + "','@odata.type':'#file'},{'id':'a2','name':'data.csv','contentBytes':'" + hello + "'}]");
        // The name ../evil.txt climbs out of the download folder, and the test expects the
        // downloader to refuse it with ore.
        service.write("me/messages/m2/attachments", "[{'id':'a3','name':'../evil.txt','contentBytes':'" + hello + "'}]");
        // a5 has no contentBytes, and the test expects it saved as an empty b.txt.
        service.write("users/u2/messages/m3/attachments", "[{'id':'a4','name':'a.txt','contentBytes':'" + hello + "'},"
                + "{'id':'a5','name':'b.txt'}]");
    }

    private static zce request(String userId, String messageId, String attachmentId) {
        zce rec = new zce(null, 1);
        rec.b("url", service.stub.getBaseUrl());
        rec.b("token", "test-token");
        rec.b("MessageId", messageId);
        rec.b("UserId", userId);
        rec.b("AttachmentId", attachmentId);
        // The denied case swaps this for a qqb built with no argument and expects code 403. The
        // cases that write to disk rely on this one.
        rec.a("connection", new qqb("diskio"));
        return rec;
    }

    @Test
    void downloadsAttachments() throws Exception {
        Path out = Files.createDirectories(dir.resolve("out"));
        // Three runs into the same folder. Afterwards the test expects note.txt, note(1).txt and
        // data(2).csv to exist, so repeated names are not overwritten.
        for (int i = 0; i < 3; i++) {
            zce rec = request("u1", "m1", null);
            rec.b("downloadTo", out + "/");
            new AttachmentDownloader().a(rec);
            assertEquals(2, rec.rows.size());
            // The returned rows no longer carry the @odata.type field that a1 had in the listing.
            assertNull(rec.rows.get(0).get("@odata.type"));
        }
        assertEquals("hello", Files.readString(out.resolve("note.txt")));
        assertTrue(Files.exists(out.resolve("note(1).txt")) && Files.exists(out.resolve("data(2).csv")));
        zce own = request("u2", "m3", null);
        own.b("downloadTo", out + "/");
        new AttachmentDownloader().a(own);
        assertEquals("", Files.readString(out.resolve("b.txt")));

        // An empty user id reaches me/messages, where m2's only attachment has the path-climbing
        // name.
        zce evil = request("", "m2", null);
        evil.b("downloadTo", out + "/");
        assertThrows(ore.class, () -> new AttachmentDownloader().a(evil));
        zce denied = request("u1", "m1", null);
        denied.b("downloadTo", out + "/");
        denied.a("connection", new qqb());
        assertEquals("403", assertThrows(ade.class, () -> new AttachmentDownloader().a(denied)).code);

        // With an attachment id and a stream:FileStream entry, the content goes to the stream
        // instead of a folder.
        zce toStream = request("u1", "m1", "a1");
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        toStream.a("stream:FileStream", sink);
        new AttachmentDownloader().a(toStream);
        assertEquals("hello", sink.toString());

        // With neither a folder nor a stream, the content comes back in the filedata field: base64
        // under BASE64, and the decoded text under NONE.
        zce field = request("u1", "m1", "a2");
        field.b("encoding", "BASE64");
        new AttachmentDownloader().a(field);
        assertEquals(Base64.getEncoder().encodeToString("hello".getBytes()), field.rows.get(0).get("filedata"));
        zce plain = request("", "m2", "a3");
        plain.b("encoding", "NONE");
        new AttachmentDownloader().a(plain);
        assertEquals("hello", plain.rows.get(0).get("filedata"));

        // A single stream with no attachment id would have to take all of m1's attachments, and
        // the test expects code 400.
        zce several = request("u1", "m1", null);
        several.a("stream:FileStream", sink);
        assertEquals("400", assertThrows(ade.class, () -> new AttachmentDownloader().a(several)).code);
    }

    @Test
    void connectorBaseSharesOneFactory() throws Exception {
        // The factory name is static and shared. The first constructor fixes it from the luc path,
        // and the second constructor's /other path leaves it unchanged.
        zfd.a(new luc("/srv/app"));
        ConnectorBase first = new ConnectorBase() { };
        String name = ConnectorBase.getFactoryName();
        assertTrue(name.contains("/srv/app"));
        gde config = new gde();
        ConnectorBase second = new ConnectorBase("/other", "/secret", config, 3) { };
        assertEquals(name, ConnectorBase.getFactoryName());
        // createContext returns a new zce on each call, carrying the constructor's gde and pool
        // size; the no-argument constructor gives null and 8.
        zce a = second.createContext();
        assertNotSame(a, second.createContext());
        assertSame(config, a.c());
        assertEquals(3, a.poolSize);
        assertNull(first.getContext().c());
        assertEquals(8, first.getContext().poolSize);

        xuc pool = new xuc();
        // The keys are expected in array order, and looking up k2 is expected to give back an
        // entry whose connection reports k2.
        ConnectorBase.registerConnections(pool, new wce[] {new wce("k1"), new wce("k2")});
        assertEquals(java.util.List.of("k1", "k2"), pool.d.g);
        assertEquals("k2", pool.c().get("k2").connection.b());
    }

    private static String instanceId(String port) {
        // The proxy properties send the lookup's HTTP request to the given port. They are cleared
        // in finally so no other HTTP call in the run is redirected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        try {
            // The test clears xtc.a before each lookup; a lookup made without clearing it returns
            // the earlier id.
            xtc.a = null;
            return ConnectorBase.getInstanceId();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    void instanceIdFromTheMetadataEndpoint() throws Exception {
        // Keeps only the digits between the last colon and the slash, so a base URL ending in
        // :5123/ gives 5123.
        String port = service.stub.getBaseUrl().replaceAll(".*:(\\d+)/", "$1");
        Files.createDirectories(dir.resolve("latest/meta-data"));
        // The trailing newline is expected to be dropped from the id, and a blank file gives an
        // empty string.
        Files.writeString(dir.resolve("latest/meta-data/instance-id"), "i-0abc123\n");
        assertEquals("i-0abc123", instanceId(port));
        assertEquals("i-0abc123", ConnectorBase.getInstanceId());
        Files.writeString(dir.resolve("latest/meta-data/instance-id"), " ");
        assertEquals("", instanceId(port));
        int closed;
        // Binding port 0 picks a free port and closing the socket frees it again, so nothing
        // listens there and the lookup is expected to return an empty string.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals("", instanceId(String.valueOf(closed)));
    }
}
