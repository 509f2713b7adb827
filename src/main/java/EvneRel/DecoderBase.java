/*
 * Drives a step-wise decoder. decode wraps the input in a BitInput that hands out bits lowest
 * first and stores the output stream. It then calls the subclass's decodeStep until state reaches
 * 7 or a read finds the input exhausted.
 */
package EvneRel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the step-wise decoders: the decode state (7 once the stream has ended), the bit input,
 * the output, and decode, which runs the steps over an input stream into an output stream.
 */
abstract class DecoderBase {
    /** Reads bits, lowest first, from a stream. */
    static final class BitInput {
        private final InputStream in;
        /**
         * Buffered bits not yet handed out, with count giving how many are valid. At most 32
         * requested bits plus 7 left over fit in the long.
         */
        private long bits;
        private int count;
        private boolean exhausted;

        BitInput(InputStream in) {
            this.in = in;
        }

        /** The next n bits (n up to 32), or -1 when the input is out. */
        int readBits(int n) {
            try {
                while (count < n) {
                    int b = in.read();
                    if (b < 0) {
                        // When the input ends partway through a request, the bits already buffered
                        // stay unread and -1 is returned instead.
                        exhausted = true;
                        return -1;
                    }
                    // Each new byte goes above the bits already held, so bytes 0x01 then 0x02 read
                    // as 16 bits give 0x0201.
                    bits |= (long) b << count;
                    count += 8;
                }
            } catch (IOException e) {
                // An I/O failure is rethrown unchecked as a StreamException.
                throw new StreamException(e);
            }
            // The mask keeps the low n bits, so n = 3 masks with 7.
            int value = (int) (bits & ((1L << n) - 1));
            bits >>>= n;
            count -= n;
            return value;
        }

        boolean isExhausted() {
            return exhausted;
        }
    }

    protected int state;
    protected BitInput input;
    protected OutputStream output;

    /** Decodes a part of the stream; true when the step ended it. */
    protected abstract boolean decodeStep();

    /** Ends the stream at the next step. */
    public abstract void requestEnd();

    /** Runs the steps over in into out until the stream ends or the input is out. */
    public void decode(InputStream in, OutputStream out) {
        input = new BitInput(in);
        output = out;
        // Exhaustion is checked after every step, so the step whose read returned -1 is the last
        // one run.
        while (state != 7 && !input.isExhausted()) {
            decodeStep();
        }
    }
}
