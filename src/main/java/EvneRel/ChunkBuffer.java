/*
 * Frames bytes as HTTP/1.1 chunks on the stream it was given, and close closes that stream.
 */
package EvneRel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes HTTP/1.1 chunked transfer coding onto the stream given to it: each chunk is its size in
 * hex, CRLF, the data, CRLF; the final chunk is "0" CRLF CRLF. An empty non-final chunk writes
 * nothing, since a zero size would end the body.
 */
class ChunkBuffer {
    private final OutputStream out;

    ChunkBuffer(OutputStream out) {
        this.out = out;
    }

    void writeChunk(byte[] buf, int offset, int len, boolean last) throws IOException {
        if (len > 0) {
            // The size is lower-case hex without padding, so 300 bytes give "12c\r\n".
            out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(buf, offset, len);
            out.write(new byte[] {'\r', '\n'});
        }
        // A last call with len > 0 writes the data chunk and then the terminator, so the body can
        // end together with its final data.
        if (last) {
            out.write(new byte[] {'0', '\r', '\n', '\r', '\n'});
        }
        // Flushing on every call sends each chunk as soon as it is written.
        out.flush();
    }

    void close() throws IOException {
        out.close();
    }
}
