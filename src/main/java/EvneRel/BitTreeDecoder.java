package EvneRel;

import java.io.IOException;

/**
 * The decoder simplifies binary decoding using a bit sequence within range of
 * certain length.
 */
public class BitTreeDecoder {
    /** Holds the total number of bits used to decode. */
    int numBits;
    
    /** Holds the encoding probabilities. */
    short[] probs;
    
    /**
     * Constructs a bit-tree decoder with the given bit length.
     *
     * @param bits the number of bits used to represent the search range
     */
    public BitTreeDecoder(int bits) {
        numBits = bits;
        // Index 0 is never read. Tree nodes use indexes 1 to 2^bits - 1.
        probs = new short[1 << bits];
    }
    
    /**
     * Resets the decoder to its initial state.
     */
    public void reset() {
        vu.a(probs);
    }
    
    /**
     * Decode bits sequence using the given range coder.
     *
     * @param rc the range coder used for decoding
     *
     * @return the decoded bit index
     *
     * @throws IOException if a bit fails to decode
     */
    public int decode(vu rc) throws IOException {
        // Decoded bits push a leading 1 upward, and the loop subtracts it at the end. For
        // numBits=3 and bits 1,0,1, mi goes 1, 3, 6, 13, and the result is 13 - 8 = 5.
        int mi = 1;
        for (int i = numBits; i != 0; i--) {
            mi = (mi << 1) + rc.a(probs, mi);
        }
        
        return mi - (1 << numBits);
    }
    
    /**
     * Reverse decode bits sequence using the given range coder.
     *
     * @param rc the range coder used for decoding
     *
     * @return the decoded symbol
     *
     * @throws IOException if a bit fails to decode
     */
    public int decodeReverse(vu rc) throws IOException {
        int m = 1;
        int symbol = 0;
        // The first bit becomes the lowest bit. Bits 1,1,0 give 3, where decode would give 6.
        for (int i = 0; i < numBits; i++) {
            int bit = rc.a(probs, m);
            m <<= 1;
            m += bit;
            symbol |= (bit << i);
        }
        
        return symbol;
    }
    
    /**
     * Reverse decodes the given number of bits using the given probabilities.
     *
     * @param probs an array contains set of bit probabilities
     * @param offset the offset into the probabilities
     * @param decoder the input decoder
     * @param bits the number of bits to be decoded
     *
     * @return the decoded symbol
     *
     * @throws IOException if a bit fails to decode
     */
    public static int decodeBits(
    short[] probs, final int offset, vu decoder, int bits
    ) throws IOException {
        // Same as decodeReverse, but probabilities start at offset. probs needs at least offset +
        // 2^bits entries.
        int m = 1;
        int symbol = 0;
        for (int bitIndex = 0; bitIndex < bits; bitIndex++) {
            int bit = decoder.a(probs, offset + m);
            m <<= 1;
            m += bit;
            symbol |= (bit << bitIndex);
        }
        
        return symbol;
    }
}
