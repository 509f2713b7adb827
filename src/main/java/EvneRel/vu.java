/*
 * Wraps xz's range decoder so callers decode bits by probability array and index. The constructor
 * already reads from the stream, so the stream must start at range-coded data.
 */
package EvneRel;

import java.io.IOException;
import java.io.InputStream;
import org.tukaani.xz.rangecoder.RangeCoder;
import org.tukaani.xz.rangecoder.RangeDecoderFromStream;

/**
 * The LZMA range decoder that BitTreeDecoder reads bits through; it hands on to xz's decoder.
 */
class vu {
    private final RangeDecoderFromStream decoder;

    vu(InputStream in) throws IOException {
        decoder = new RangeDecoderFromStream(in);
    }

    /** Resets the probabilities to their initial value. */
    static void a(short[] probs) {
        RangeCoder.initProbs(probs);
    }

    /** Decodes one bit with the probability at probs[index], updating it. */
    int a(short[] probs, int index) throws IOException {
        // Bits must be decoded in the encoder's exact order, because each bit shifts the decoder's
        // range state.
        return decoder.decodeBit(probs, index);
    }
}
