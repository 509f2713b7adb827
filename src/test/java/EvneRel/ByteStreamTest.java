/*
 * Checks byte-level encoders and streams. SessionHeader writes and parses its fixed layout.
 * PartDigestInputStream puts a header before the data and hashes what it emits.
 * ConnectorOutputStream frames its writes as chunks, and several small value types are checked
 * too. Inputs are built in memory or in a JUnit temporary directory, and written() is the single
 * path from a header to bytes used in every round trip.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ByteStreamTest {

    /**
     * Serializes through a FieldWriter into memory; any StreamException raised while writing
     * reaches the caller, which the width checks rely on.
     */
    private static byte[] written(SessionHeader h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        h.write(new FieldWriter(out));
        return out.toByteArray();
    }

    @Test
    void sessionHeaderRoundTrip() {
        SessionHeader h = new SessionHeader();
        h.setName("ODETTE1");
        h.setPassword("secret");
        h.setBufferSize(4096);
        h.setSendReceiveMode(1);
        h.setCredit(7);
        h.setVersion(3);
        h.setCreditEnabled(true);
        byte[] bytes = written(h);
        // For these values the written header is 61 bytes, and byte 1 carries the version as a
        // digit character: '5' for code 3.
        assertEquals(61, bytes.length);
        assertEquals('5', bytes[1]);

        SessionHeader back = new SessionHeader();
        back.parse(bytes, 0);
        assertEquals("ODETTE1", back.getName());
        assertEquals("secret", back.getPassword());
        assertEquals(4096, back.getBufferSize());
        assertEquals(1, back.getSendReceiveCode());
        assertEquals(7, back.getCredit());
        assertEquals(3, back.getVersionCode());
        assertTrue(back.hasCreditFlag());
        // Mode 1 reads back as a single direction, so isSendReceiveBoth is false.
        assertFalse(back.isSendReceiveBoth());

        h.setSendReceiveMode(2);
        back.parse(written(h), 0);
        assertEquals(2, back.getSendReceiveCode());
        assertFalse(back.isSendReceiveBoth());
        // Mode 0 is the only mode shown to parse back as both directions.
        h.setSendReceiveMode(0);
        back.parse(written(h), 0);
        assertTrue(back.isSendReceiveBoth());
    }

    @Test
    void sessionHeaderVersionsCreditAndWidths() {
        SessionHeader h = new SessionHeader();
        for (int code = 0; code < 4; code++) {
            h.setVersion(code);
            h.setCreditEnabled(true);
            SessionHeader back = new SessionHeader();
            back.parse(written(h), 0);
            assertEquals(code, back.getVersionCode());
            // The credit flag travels only from version 5 (code 3).
            assertEquals(code == 3, back.hasCreditFlag());
        }
        // Version codes 0 to 3 map to the characters 1, 2, 4 and 5, not to consecutive digits.
        assertEquals("1245", "" + versionByte(0) + versionByte(1) + versionByte(2) + versionByte(3));

        // h still has version code 3 from the loop; only the name and the credit change below.
        h.setName("a name that is far too long for its field");
        // An overlong name is refused when the header is written, not when the name is set, and
        // the message names the field.
        StreamException e = assertThrows(StreamException.class, () -> written(h));
        assertTrue(e.getMessage().contains("Remote SSID code"));
        h.setName("x");
        // 1000 is too wide for the credit field, so writing fails again, with a message naming
        // that field.
        h.setCredit(1000);
        assertTrue(assertThrows(StreamException.class, () -> written(h)).getMessage().contains("Credit"));
    }

    private static char versionByte(int code) {
        SessionHeader h = new SessionHeader();
        h.setVersion(code);
        return (char) written(h)[1];
    }

    private static byte[] readAll(PartDigestInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 7-byte buffer makes the stream hand back its output across many short reads, including
        // a partial last one.
        byte[] buf = new byte[7];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    void partDigestMicForEveryType(@TempDir Path dir) throws Exception {
        byte[] data = "line one\r\nline two\r\n".getBytes(StandardCharsets.US_ASCII);
        String[] algs = {"SHA-1", "MD5", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
        String[] names = {"sha1", "md5", "sha-224", "sha-256", "sha-384", "sha-512"};
        for (int type = 1; type <= 6; type++) {
            // Types 1 to 6 select the algorithm at the same index of algs and its name at the same
            // index of names.
            PartDigestInputStream in = new PartDigestInputStream(new ByteArrayInputStream(data),
                    "Content-Type: text/plain", type);
            in.setMdnData(dir.toString(), "signed-receipt", "mdn" + type + ".xml", "");
            // The digest exists only after the stream has been read to its end.
            assertNull(in.getDigest());
            byte[] all = readAll(in);
            // The header comes first, then a blank line, then the data unchanged.
            String header = "Content-Type: text/plain\r\n\r\n";
            assertEquals(header + new String(data, StandardCharsets.US_ASCII),
                    new String(all, StandardCharsets.US_ASCII));
            // The digest covers everything the stream emitted, header included, not just the data.
            byte[] expected = MessageDigest.getInstance(algs[type - 1]).digest(all);
            assertArrayEquals(expected, in.getDigest());
            // The MIC is the Base64 digest, a comma and a space, the algorithm name, and CRLF.
            String mic = Base64.getEncoder().encodeToString(expected) + ", " + names[type - 1] + "\r\n";
            assertEquals(mic, in.getMicString());
            assertEquals(Base64.getEncoder().encodeToString(expected),
                    new String(in.getEncodedDigest(), StandardCharsets.US_ASCII));
            // Because setMdnData was given a directory, the stream leaves a file there holding the
            // MIC and the options.
            String file = Files.readString(dir.resolve("mdn" + type + ".xml"));
            assertTrue(file.contains("<OriginalContentMIC>" + mic + "</OriginalContentMIC>"));
            assertTrue(file.contains("<OriginalMDNOptions>signed-receipt</OriginalMDNOptions>"));
        }
    }

    @Test
    void partDigestMd5DisabledAndNoFileWithoutDirectory(@TempDir Path dir) throws Exception {
        // The flag is static, so it is reset in finally to keep it from reaching other tests.
        ByteConstants.md5Disabled = true;
        try {
            PartDigestInputStream in = new PartDigestInputStream(new ByteArrayInputStream(new byte[] {1, 2}), "", 2);
            in.setMdnData("", "opts", "x.xml", "");
            // An empty header adds nothing, so the output is just the two data bytes.
            assertEquals(2, readAll(in).length);
            assertNull(in.getDigest());
            // With MD5 disabled, type 2 yields no digest and an empty MIC.
            assertEquals("", in.getMicString());
        } finally {
            ByteConstants.md5Disabled = false;
        }
        // The stream was given an empty directory name, and the test directory is confirmed still
        // empty afterwards.
        assertEquals(0, new File(dir.toString()).list().length);
    }

    @Test
    void connectorOutputStreamChunks() throws IOException {
        boolean[] closed = new boolean[1];
        // Overrides close to record the call, so the test can see whether the stream closes its
        // sink.
        ByteArrayOutputStream sink = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ConnectorOutputStream out = new ConnectorOutputStream(new ChunkBuffer(sink), false);
        out.write("hello world, chunked".getBytes(StandardCharsets.US_ASCII), 0, 20);
        out.write('!');
        // Each write becomes its own chunk at once: a hex length (14 is 20 bytes), CRLF, the data,
        // CRLF.
        assertEquals("14\r\nhello world, chunked\r\n1\r\n!\r\n", sink.toString(StandardCharsets.US_ASCII));
        out.close();
        // Closing adds the zero-length last chunk and the final CRLF.
        assertTrue(sink.toString(StandardCharsets.US_ASCII).endsWith("!\r\n0\r\n\r\n"));
        // With false, close ends the chunked body but leaves the sink open; with true it also
        // closes the sink.
        assertFalse(closed[0]);
        new ConnectorOutputStream(new ChunkBuffer(sink), true).close();
        assertTrue(closed[0]);
    }

    @Test
    void smallTypes() throws Exception {
        // Range bounds are inclusive: 5 to 7 holds three values, and a single bound holds one.
        assertEquals(3, new Range(5, 7).length());
        assertEquals(1, new Range(5).length());

        StringTriple t = new StringTriple("a", "b", "c");
        Object copy = t.clone();
        assertNotSame(t, copy);
        // The fields are read by reflection, so the clone's copy is checked field by field without
        // accessors.
        for (String name : new String[] {"first", "second", "third"}) {
            Field f = StringTriple.class.getDeclaredField(name);
            f.setAccessible(true);
            assertEquals(f.get(t), f.get(copy));
        }

        FormattedException fe = new FormattedException("404", "Not found");
        assertEquals("404", fe.getStatusCode());
        assertEquals("Not found", fe.getMessage());
    }
}
