/*
 * Checks decoders against data whose encoding is known. Bit-tree decoding is tested against xz's
 * own range encoder, and the PPMd decoder against a file and its packed form kept under test
 * resources. The bit-tree test writes every value into one range-coded stream, so the decode loops
 * must repeat the encode loops in exactly the same order.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.rangecoder.RangeCoder;
import org.tukaani.xz.rangecoder.RangeEncoderToBuffer;

class DecoderTest {

    @Test
    void bitTreeDecodesWhatTheRangeEncoderWrote() throws Exception {
        int[] widths = {1, 3, 6, 8};
        // Each symbol fits its width: 1 < 2, 5 < 8, 45 < 64, 200 < 256.
        int[] symbols = {1, 5, 45, 200};
        RangeEncoderToBuffer enc = new RangeEncoderToBuffer(4096, ArrayCache.getDummyCache());
        short[][] fwd = new short[widths.length][];
        short[][] rev = new short[widths.length][];
        for (int i = 0; i < widths.length; i++) {
            fwd[i] = new short[1 << widths[i]];
            rev[i] = new short[1 << widths[i]];
            RangeCoder.initProbs(fwd[i]);
            RangeCoder.initProbs(rev[i]);
        }
        // The second round encodes each symbol shifted right by one, with the same, now adapted,
        // probability arrays. Decoding it checks that the decoder updates probabilities just as
        // the encoder does.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < widths.length; i++) {
                enc.encodeBitTree(fwd[i], symbols[i] >> round);
                enc.encodeReverseBitTree(rev[i], symbols[i] >> round);
            }
        }
        // decodeBits at offset 10: four reverse bits of 0b1101 written by hand.
        short[] shared = new short[10 + 16];
        RangeCoder.initProbs(shared);
        // m walks the tree as the encoder does: it starts at 1, each bit is appended to it, and
        // the probability used sits at 10 + m.
        int m = 1;
        // In a reverse read the first bit is the lowest: 1 + 0·2 + 1·4 + 1·8 = 13, which is
        // 0b1101.
        for (int bit : new int[] {1, 0, 1, 1}) {
            enc.encodeBit(shared, 10 + m, bit);
            m = (m << 1) + bit;
        }
        // finish flushes the encoder's pending bytes; without it the decoder would run out of
        // input.
        enc.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.write(out);

        vu rc = new vu(new ByteArrayInputStream(out.toByteArray()));
        BitTreeDecoder[] forward = new BitTreeDecoder[widths.length];
        BitTreeDecoder[] reverse = new BitTreeDecoder[widths.length];
        for (int i = 0; i < widths.length; i++) {
            forward[i] = new BitTreeDecoder(widths[i]);
            reverse[i] = new BitTreeDecoder(widths[i]);
            // reset gives each tree the same starting probabilities the encoder's arrays had.
            forward[i].reset();
            reverse[i].reset();
        }
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < widths.length; i++) {
                assertEquals(symbols[i] >> round, forward[i].decode(rc));
                assertEquals(symbols[i] >> round, reverse[i].decodeReverse(rc));
            }
        }
        // A fresh array with the same offset and starting values mirrors the shared array used
        // when encoding.
        short[] probs = new short[10 + 16];
        vu.a(probs);
        assertEquals(0b1101, BitTreeDecoder.decodeBits(probs, 10, rc, 4));
    }

    private static final Path DATA = Path.of("src/test/resources/ppmd");

    @Test
    void ppmdDecodesWhat7ZipWrote() throws Exception {
        byte[] packed = Files.readAllBytes(DATA.resolve("text.ppmd"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PpmdDecoder(packed.length).decode(new ByteArrayInputStream(packed), out);
        assertArrayEquals(Files.readAllBytes(DATA.resolve("text.txt")), out.toByteArray());
    }

    /**
     * Sets input and output directly instead of going through decode, so the test can run the
     * decoder one step at a time.
     */
    private static PpmdDecoder decoder(byte[] input, ByteArrayOutputStream out) {
        PpmdDecoder d = new PpmdDecoder(input.length);
        d.input = new DecoderBase.BitInput(new ByteArrayInputStream(input));
        d.output = out;
        return d;
    }

    @Test
    void ppmdRefusesBadOrderAndEndsOnRequest() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two zero bytes are refused as a model order before any output.
        assertEquals("Bad model order.", assertThrows(StreamException.class, () -> decoder(new byte[] {0, 0}, out).decodeStep()).getMessage());
        // Empty input yields no step at all.
        assertFalse(decoder(new byte[0], out).decodeStep());

        byte[] packed = Files.readAllBytes(DATA.resolve("text.ppmd"));
        PpmdDecoder d = decoder(packed, out);
        for (int i = 0; i < 100; i++) {
            d.decodeStep();
        }
        // After an end request, one more step still runs, and then the decoder stops.
        d.requestEnd();
        assertTrue(d.decodeStep());
        assertFalse(d.decodeStep());
        byte[] text = Files.readAllBytes(DATA.resolve("text.txt"));
        // out is shared with the two calls above, so this check relies on them having written
        // nothing to it; at most 101 bytes allows for 100 steps plus the last.
        assertArrayEquals(java.util.Arrays.copyOf(text, 100), java.util.Arrays.copyOf(out.toByteArray(), 100));
        assertTrue(out.size() <= 101);
    }
}
