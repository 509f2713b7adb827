/*
 * Decodes a PPMd stream one byte per call. decode starts the range coder, then decodeSymbol looks
 * up the symbol in the current context and escapes to shorter suffix contexts until one holds it.
 * Each found symbol updates frequencies and grows the context tree through updateModel. All
 * structures live in mem and are reached through little-endian accessors, and a unit allocator
 * hands out blocks from free lists or from the gap between loUnit and hiUnit. allocate must run
 * before decode, because mem is null until then.
 */
package EvneRel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PPMd variant I (revision 1) model and range decoder, as ZIP's method 98 carries them. The
 * model lives in one byte array: the text area at its start, then units of 12 bytes holding
 * contexts (NumStats, Flags, SummFreq, Stats, Suffix; a context of one symbol keeps its state
 * at offset 2) and state lists (6 bytes a state: Symbol, Freq, Successor). References are
 * offsets into the array; 0 is none. When memory runs out the model restarts.
 */
class PpmdModel {
    /**
     * Frequency cap of a state; passing it in a many-symbol context triggers rescale, which halves
     * the counts.
     */
    private static final int MAX_FREQ = 124;
    /**
     * Contexts and state lists are made of units this many bytes long. Two 6-byte states fill one
     * unit, so n states need (n + 1) / 2 units.
     */
    private static final int UNIT_SIZE = 12;
    /**
     * Number of block size classes; indx2Units gives the units of a class, and the last class, 37,
     * holds 128 units.
     */
    private static final int NUM_INDEXES = 38;
    private static final int INT_BITS = 7;
    private static final int PERIOD_BITS = 7;
    /**
     * Binary-context probabilities are kept as shares of 1 << 14 = 16384.
     */
    private static final int BIN_SCALE = 1 << (INT_BITS + PERIOD_BITS);
    /**
     * decodeRange shifts in a byte while the top byte of low and low + range agree, and also while
     * range is below BOT.
     */
    private static final int TOP = 1 << 24;
    private static final int BOT = 1 << 15;
    private static final int[] EXP_ESCAPE = {25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};
    private static final int[] INIT_BIN_ESC = {0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051};
    /**
     * The extra SEE entry used for contexts with 256 symbols, placed after 24 rows of 32 regular
     * entries.
     */
    private static final int DUMMY_SEE = 24 * 32;

    private final int maxOrder;
    private final int memorySize;
    /**
     * Units in a block of each size class, filled by the constructor.
     */
    private final int[] indx2Units = new int[NUM_INDEXES];
    /**
     * Size class for a request of n units, at index n - 1, rounded up; for example, 5 units map to
     * class 4, which holds 6 units.
     */
    private final int[] units2Indx = new int[128];
    /**
     * Maps a symbol count or frequency to a coarser row index for binSumm and the SEE table.
     */
    private final int[] ns2Indx = new int[260];
    private final int[] ns2BSIndx = new int[256];
    /**
     * Head of each size class's free list, 0 when the list is empty; free blocks link to the next
     * one at their offset 4.
     */
    private final int[] freeList = new int[NUM_INDEXES];
    /**
     * Counts the blocks on each free list; restartModel and glueFreeBlocks zero it.
     */
    private final int[] stamps = new int[NUM_INDEXES];
    /**
     * Binary-context probabilities, indexed by a frequency row and one of 64 columns built from
     * the suffix's size, prevSuccess, flags and run length.
     */
    private final int[][] binSumm = new int[25][64];
    /**
     * The three SEE arrays work per entry: seeSumm holds a scaled escape count, seeShift its
     * scale, and seeCount the hits left before the scale grows.
     */
    private final int[] seeSumm = new int[DUMMY_SEE + 1];
    private final int[] seeShift = new int[DUMMY_SEE + 1];
    private final int[] seeCount = new int[DUMMY_SEE + 1];
    /**
     * Model memory, allocated in allocate. The text area grows up from offset 0, and units sit
     * from unitsStart to the top.
     */
    private byte[] mem;
    private int text;
    private int unitsStart;
    /**
     * loUnit and hiUnit bound the gap no block has used yet: state lists are cut from loUnit
     * upward and new contexts from hiUnit downward.
     */
    private int loUnit;
    private int hiUnit;
    /**
     * Counts down to the next merge of free blocks; at 0, the next call to allocUnitsRare runs
     * glueFreeBlocks first.
     */
    private int glueCount;
    /**
     * minContext is the context being coded. maxContext is the longest context at the current
     * position, from which updateModel adds the new symbol down to minContext.
     */
    private int minContext;
    private int maxContext;
    /**
     * Offset of the state of the symbol last decoded.
     */
    private int foundState;
    /**
     * How many orders below maxOrder the model is coding now; 0 means a context of full order is
     * in use.
     */
    private int orderFall;
    private int initEsc;
    private int prevSuccess;
    /**
     * runLength counts successive hits from initRL upward. Its sign feeds the binSumm column
     * through (runLength >> 26) & 0x20.
     */
    private int runLength;
    private int initRL;
    /**
     * The range coder's state; each value is kept to 32 unsigned bits inside a long with &
     * 0xFFFFFFFFL.
     */
    private long range;
    private long code;
    private long low;
    private boolean coderStarted;

    /** A model of the order (2 to 16) over memoryMb megabytes. */
    PpmdModel(int order, int memoryMb) {
        maxOrder = order;
        // Turns megabytes into bytes with a shift, so 16 gives 16777216.
        memorySize = memoryMb << 20;
        // Builds the size classes. Classes 0 to 3 grow by 1 unit, 4 to 7 by 2, 8 to 11 by 3 and
        // the rest by 4, ending at 128 units. units2Indx records the class of every size it
        // covers.
        for (int i = 0, k = 0; i < NUM_INDEXES; i++) {
            int step = i >= 12 ? 4 : (i >> 2) + 1;
            do {
                units2Indx[k++] = i;
            } while (--step != 0);
            indx2Units[i] = k;
        }
        // Picks the binSumm column base by the suffix context's NumStats: 0 gives 0, 1 gives 2, 2
        // to 10 give 4, and more give 6.
        ns2BSIndx[0] = 0;
        ns2BSIndx[1] = 2;
        for (int i = 2; i < 256; i++) {
            ns2BSIndx[i] = i < 11 ? 4 : 6;
        }
        // ns2Indx maps 0 to 4 to themselves and then gives each next value one entry more than the
        // last. That makes 5 once, 6 twice (6 and 7), 7 three times (8 to 10), and so on.
        int i = 0;
        for (; i < 5; i++) {
            ns2Indx[i] = i;
        }
        for (int m = i, k = 1; i < 260; i++) {
            ns2Indx[i] = m;
            if (--k == 0) {
                k = ++m - 4;
            }
        }
    }

    /** Takes the model's memory for an input of that many bytes; false when it can't be had. */
    boolean allocate(long inputSize) {
        // The whole model memory is taken at once, and an OutOfMemoryError becomes false instead
        // of being thrown. inputSize is not read.
        try {
            mem = new byte[memorySize];
        } catch (OutOfMemoryError e) {
            return false;
        }
        restart(0);
        return true;
    }

    /** Starts the model afresh (restore method 0: restart when memory runs out). */
    void restart(int restoreMethod) {
        // restartModel sets the regular SEE entries; the dummy entry is set here. A shift of
        // PERIOD_BITS means seeUpdate never changes it.
        restartModel();
        seeShift[DUMMY_SEE] = PERIOD_BITS;
        seeSumm[DUMMY_SEE] = 0;
        seeCount[DUMMY_SEE] = 64;
    }

    /**
     * Decodes one symbol into output: 0 after a symbol, 1 at the end mark of the stream, 2 for
     * data that is not a PPMd stream. A StreamException 130 when the input is out.
     */
    int decode(DecoderBase.BitInput input, OutputStream output) throws IOException {
        // The coder starts on the first call. range is set to its full width, and code takes the
        // first four input bytes, most significant first.
        if (!coderStarted) {
            range = 0xFFFFFFFFL;
            code = 0;
            low = 0;
            for (int i = 0; i < 4; i++) {
                code = ((code << 8) | readByte(input)) & 0xFFFFFFFFL;
            }
            coderStarted = true;
            // A first code of 0xFFFFFFFF is reported as 2 before any symbol is decoded.
            if (code == 0xFFFFFFFFL) {
                return 2;
            }
        }
        int symbol = decodeSymbol(input);
        // decodeSymbol gives -1 when escapes run past the root context, which is the end mark, and
        // -2 when the count falls outside the context's total.
        if (symbol < 0) {
            return symbol == -1 ? 1 : 2;
        }
        output.write(symbol);
        return 0;
    }

    private static int readByte(DecoderBase.BitInput input) {
        // readBits gives a negative value once the input is used up, which becomes StreamException
        // 130.
        int b = input.readBits(8);
        if (b < 0) {
            throw new StreamException(130, "Out of input.");
        }
        return b;
    }

    // ---- memory access ----

    private int u8(int at) {
        return mem[at] & 0xFF;
    }

    private void u8(int at, int v) {
        mem[at] = (byte) v;
    }

    /**
     * Little-endian order: the bytes 0x34, 0x12 read as 0x1234, and u32 joins two u16 values the
     * same way.
     */
    private int u16(int at) {
        return (mem[at] & 0xFF) | (mem[at + 1] & 0xFF) << 8;
    }

    private void u16(int at, int v) {
        mem[at] = (byte) v;
        mem[at + 1] = (byte) (v >> 8);
    }

    private int u32(int at) {
        return u16(at) | u16(at + 2) << 16;
    }

    private void u32(int at, int v) {
        u16(at, v);
        u16(at + 2, v >>> 16);
    }

    // contexts: NumStats, Flags, SummFreq, Stats, Suffix; the one state of a binary context at +2
    private int numStats(int c) {
        // NumStats is the symbol count minus 1, so 0 means a one-symbol context and 255 means all
        // 256 symbols.
        return u8(c);
    }

    private int flags(int c) {
        return u8(c + 1);
    }

    private int summFreq(int c) {
        return u16(c + 2);
    }

    private int stats(int c) {
        return u32(c + 4);
    }

    private int suffix(int c) {
        return u32(c + 8);
    }

    /**
     * A one-symbol context stores its only state in place of SummFreq and Stats, at bytes 2 to 7.
     */
    private static int oneState(int c) {
        return c + 2;
    }

    // states: Symbol, Freq, Successor
    private int symbol(int s) {
        return u8(s);
    }

    private int freq(int s) {
        return u8(s + 1);
    }

    private void freq(int s, int v) {
        u8(s + 1, v);
    }

    /**
     * A successor is a context in the units area, or a position in the text area while it lies
     * below unitsStart.
     */
    private int successor(int s) {
        return u32(s + 2);
    }

    private void successor(int s, int v) {
        u32(s + 2, v);
    }

    /**
     * The ranges may overlap; System.arraycopy copies as if through a temporary array.
     */
    private void copyState(int to, int from) {
        System.arraycopy(mem, from, mem, to, 6);
    }

    private void swapStates(int a, int b) {
        for (int i = 0; i < 6; i++) {
            byte t = mem[a + i];
            mem[a + i] = mem[b + i];
            mem[b + i] = t;
        }
    }

    // ---- the unit allocator ----

    private int u2b(int nu) {
        // Units to bytes, so 3 units are 36 bytes.
        return nu * UNIT_SIZE;
    }

    /**
     * Size class of nu units, for nu from 1 to 128.
     */
    private int u2i(int nu) {
        return units2Indx[nu - 1];
    }

    /**
     * A free block carries 0xFFFFFFFF at offset 0, the next free block at offset 4 and its unit
     * count at offset 8. glueFreeBlocks finds free neighbours by that mark.
     */
    private void insertNode(int node, int indx) {
        u32(node, 0xFFFFFFFF);
        u32(node + 4, freeList[indx]);
        u32(node + 8, indx2Units[indx]);
        freeList[indx] = node;
        stamps[indx]++;
    }

    /**
     * Pops the head of a class's free list; the caller has already checked that the list is not
     * empty.
     */
    private int removeNode(int indx) {
        int node = freeList[indx];
        freeList[indx] = u32(node + 4);
        stamps[indx]--;
        return node;
    }

    /**
     * Frees the tail left after a block is cut down to a smaller class. A 6-unit block cut to 2
     * units leaves 4, which is a class of its own and is freed whole. A 5-unit tail has no class,
     * so it is freed as a 4-unit block followed by a 1-unit block.
     */
    private void splitBlock(int ptr, int oldIndx, int newIndx) {
        int nu = indx2Units[oldIndx] - indx2Units[newIndx];
        ptr += u2b(indx2Units[newIndx]);
        int i = u2i(nu);
        if (indx2Units[i] != nu) {
            int k = indx2Units[--i];
            insertNode(ptr + u2b(k), nu - k - 1);
        }
        insertNode(ptr, i);
    }

    /**
     * Merges neighbouring free blocks. First it empties all free lists into one chain, and for
     * each block it absorbs every following block that carries the free mark, zeroing the absorbed
     * block's count. Then it cuts each merged run into 128-unit blocks plus a rest and files them
     * again by class.
     */
    private void glueFreeBlocks() {
        int head = 0;
        int prev = -1;
        // Resets the countdown, so the next merge waits for 8192 more fallbacks to the text area.
        glueCount = 1 << 13;
        java.util.Arrays.fill(stamps, 0);
        if (loUnit != hiUnit) {
            // A 0 written at loUnit ends any merge that reaches the unused gap, since merging
            // continues only over blocks that start with the free mark.
            u32(loUnit, 0);
        }
        for (int i = 0; i < NUM_INDEXES; i++) {
            int next = freeList[i];
            freeList[i] = 0;
            while (next != 0) {
                int node = next;
                // A block whose count was zeroed has been absorbed into an earlier one and is left
                // out of the chain.
                if (u32(node + 8) != 0) {
                    if (prev < 0) {
                        head = next;
                    } else {
                        u32(prev + 4, next);
                    }
                    prev = node;
                    int node2;
                    while (u32((node2 = node + u2b(u32(node + 8)))) == 0xFFFFFFFF) {
                        u32(node + 8, u32(node + 8) + u32(node2 + 8));
                        u32(node2 + 8, 0);
                    }
                }
                next = u32(node + 4);
            }
        }
        if (prev >= 0) {
            u32(prev + 4, 0);
        }
        while (head != 0) {
            int node = head;
            head = u32(node + 4);
            int nu = u32(node + 8);
            if (nu == 0) {
                continue;
            }
            // A run over 128 units is filed in 128-unit pieces first, so 300 units give two blocks
            // of 128 and a rest of 44.
            for (; nu > 128; nu -= 128, node += u2b(128)) {
                insertNode(node, NUM_INDEXES - 1);
            }
            int i = u2i(nu);
            if (indx2Units[i] != nu) {
                int k = indx2Units[--i];
                insertNode(node + u2b(k), nu - k - 1);
            }
            insertNode(node, i);
        }
    }

    /**
     * Runs when both the class's free list and the gap are empty. It merges once when the
     * countdown is 0, then takes a block from the next larger non-empty class and frees the unused
     * tail. If no larger class has a block, it carves the block off the top of the text area by
     * lowering unitsStart.
     */
    private int allocUnitsRare(int indx) {
        if (glueCount == 0) {
            glueFreeBlocks();
            if (freeList[indx] != 0) {
                return removeNode(indx);
            }
        }
        int i = indx;
        do {
            if (++i == NUM_INDEXES) {
                int numBytes = u2b(indx2Units[indx]);
                glueCount--;
                // Returns 0, meaning out of memory, when the text area has no more room than the
                // block needs; callers then restart the model.
                return unitsStart - text > numBytes ? (unitsStart -= numBytes) : 0;
            }
        } while (freeList[i] == 0);
        int block = removeNode(i);
        splitBlock(block, i, indx);
        return block;
    }

    /**
     * Supplies a block from the exact class's free list, else from the gap at loUnit, else through
     * allocUnitsRare.
     */
    private int allocUnits(int indx) {
        if (freeList[indx] != 0) {
            return removeNode(indx);
        }
        int numBytes = u2b(indx2Units[indx]);
        if (numBytes <= hiUnit - loUnit) {
            int block = loUnit;
            loUnit += numBytes;
            return block;
        }
        return allocUnitsRare(indx);
    }

    /**
     * Moves data held in oldNU units into a newNU-unit block. The same class keeps the block;
     * otherwise a free block of the smaller class is used and the data copied there, or else the
     * old block is split and its tail freed.
     */
    private int shrinkUnits(int oldPtr, int oldNU, int newNU) {
        int i0 = u2i(oldNU);
        int i1 = u2i(newNU);
        if (i0 == i1) {
            return oldPtr;
        }
        if (freeList[i1] != 0) {
            int ptr = removeNode(i1);
            System.arraycopy(mem, oldPtr, mem, ptr, u2b(newNU));
            insertNode(oldPtr, i0);
            return ptr;
        }
        splitBlock(oldPtr, i0, i1);
        return oldPtr;
    }

    // ---- the model ----

    private void restartModel() {
        // Resets the allocator and rebuilds the root context with all 256 symbols at frequency 1.
        // Memory contents are not cleared; only the structures that reach them are reset.
        java.util.Arrays.fill(freeList, 0);
        java.util.Arrays.fill(stamps, 0);
        text = 0;
        hiUnit = text + memorySize;
        // Units get 7/8 of memory, rounded to whole units, at the top, and text gets the rest.
        // With 1 MB: 1048576 / 8 / 12 = 10922, times 7 times 12 gives 917448, so unitsStart is
        // 131128.
        loUnit = unitsStart = hiUnit - memorySize / 8 / UNIT_SIZE * 7 * UNIT_SIZE;
        glueCount = 0;
        orderFall = maxOrder;
        // runLength starts at minus the smaller of maxOrder and 12, minus 1, so order 6 gives -7.
        runLength = initRL = -(maxOrder < 12 ? maxOrder : 12) - 1;
        prevSuccess = 0;
        // The root context takes the top unit, and its 256 states fill 128 units taken from
        // loUnit.
        hiUnit -= UNIT_SIZE;
        minContext = maxContext = hiUnit;
        u32(minContext + 8, 0);
        u8(minContext, 255);
        u8(minContext + 1, 0);
        // SummFreq 257 is the 256 frequencies of 1 plus one.
        u16(minContext + 2, 256 + 1);
        foundState = loUnit;
        loUnit += u2b(256 / 2);
        u32(minContext + 4, foundState);
        for (int i = 0; i < 256; i++) {
            int s = foundState + 6 * i;
            u8(s, i);
            u8(s + 1, 1);
            successor(s, 0);
        }
        // Row m gets BIN_SCALE minus INIT_BIN_ESC[k] / (i + 1), where i is one past the last index
        // that ns2Indx maps to m. The eight values repeat across the 64 columns in steps of 8.
        for (int i = 0, m = 0; m < 25; m++) {
            while (ns2Indx[i] == m) {
                i++;
            }
            for (int k = 0; k < 8; k++) {
                int val = BIN_SCALE - INIT_BIN_ESC[k] / (i + 1);
                for (int r = 0; r < 64; r += 8) {
                    binSumm[m][k + r] = val;
                }
            }
        }
        // Every regular SEE entry starts with shift 3 and count 7. Its sum is (2i + 5) << 3, with
        // i advanced per row over ns2Indx offset by 3.
        for (int i = 0, m = 0; m < 24; m++) {
            while (ns2Indx[i + 3] == m + 3) {
                i++;
            }
            for (int k = 0; k < 32; k++) {
                seeShift[m * 32 + k] = PERIOD_BITS - 4;
                seeSumm[m * 32 + k] = ((2 * i + 5) << (PERIOD_BITS - 4)) & 0xFFFF;
                seeCount[m * 32 + k] = 7;
            }
        }
    }

    /**
     * Builds the missing chain of one-symbol contexts for the symbol just coded. It walks suffixes
     * from c, raising the symbol's frequency, until a state's successor is a real context rather
     * than upBranch, the text position. It then creates one new context per collected state, each
     * pointing to the next shorter one. Returns the longest new context, or 0 when memory runs
     * out.
     */
    private int createSuccessors(boolean skip, int s1, int c) {
        int upBranch = successor(foundState);
        int[] ps = new int[17];
        int numPs = 0;
        if (!skip) {
            ps[numPs++] = foundState;
        }
        while (suffix(c) != 0) {
            int s;
            c = suffix(c);
            // s1, when not 0, is the state already found in the first suffix, so that suffix is
            // not searched again.
            if (s1 != 0) {
                s = s1;
                s1 = 0;
            } else if (numStats(c) != 0) {
                for (s = stats(c); symbol(s) != symbol(foundState); s += 6) {
                    // finds the state of the symbol
                }
                if (freq(s) < MAX_FREQ - 9) {
                    freq(s, freq(s) + 1);
                    u16(c + 2, summFreq(c) + 1);
                }
            } else {
                s = oneState(c);
                freq(s, freq(s) + ((numStats(suffix(c)) == 0 ? 1 : 0) & (freq(s) < 24 ? 1 : 0)));
            }
            int succ = successor(s);
            // A successor other than upBranch is an existing context for the new chain to hang
            // from; when nothing was collected, it is the result itself.
            if (succ != upBranch) {
                c = succ;
                if (numPs == 0) {
                    return c;
                }
                break;
            }
            ps[numPs++] = s;
        }
        // The byte at upBranch in the text area is the symbol that followed this context. The new
        // contexts predict it, and their successor is the next text position.
        int upSymbol = u8(upBranch);
        int upSuccessor = upBranch + 1;
        // Bit 0x10 is set when the found symbol is 0x40 or above, and bit 0x08 likewise for the
        // predicted symbol. Flags later feed the binSumm column and the SEE index.
        int flags = 0x10 * (symbol(foundState) >= 0x40 ? 1 : 0) + 0x08 * (upSymbol >= 0x40 ? 1 : 0);
        int upFreq;
        if (numStats(c) == 0) {
            upFreq = freq(oneState(c));
        } else {
            int s;
            for (s = stats(c); symbol(s) != upSymbol; s += 6) {
                // finds the state of the symbol
            }
            // Estimates the new state's frequency from the symbol's share in the parent. With cf 3
            // and s0 10, upFreq is 1 + 1 = 2; with cf 10 and s0 5, it is 1 + 17 / 5 = 4.
            int cf = freq(s) - 1;
            int s0 = summFreq(c) - numStats(c) - cf;
            if (2 * cf <= s0) {
                upFreq = 1 + (5 * cf > s0 ? 1 : 0);
            } else {
                upFreq = 1 + (cf + 2 * s0 - 3) / s0;
            }
        }
        do {
            int c1;
            // New contexts come from the top of the gap first, then the one-unit free list, then
            // the rare path.
            if (hiUnit != loUnit) {
                c1 = hiUnit -= UNIT_SIZE;
            } else if (freeList[0] != 0) {
                c1 = removeNode(0);
            } else {
                c1 = allocUnitsRare(0);
                if (c1 == 0) {
                    return 0;
                }
            }
            u8(c1, 0);
            u8(c1 + 1, flags);
            u8(oneState(c1), upSymbol);
            freq(oneState(c1), upFreq);
            successor(oneState(c1), upSuccessor);
            u32(c1 + 8, c);
            successor(ps[--numPs], c1);
            c = c1;
        } while (numPs != 0);
        return c;
    }

    /**
     * Runs when the found state has no successor. It points that state at the current text
     * position, then walks down suffixes, raising frequencies and giving text-position successors,
     * until it meets a state that has a successor. Each step down raises orderFall.
     */
    private int reduceOrder(int s1, int c) {
        int s;
        int c1 = c;
        int upBranch = text;
        successor(foundState, upBranch);
        orderFall++;
        for (;;) {
            if (s1 != 0) {
                c = suffix(c);
                s = s1;
                s1 = 0;
            } else {
                if (suffix(c) == 0) {
                    return c;
                }
                c = suffix(c);
                if (numStats(c) != 0) {
                    for (s = stats(c); symbol(s) != symbol(foundState); s += 6) {
                        // finds the state of the symbol
                    }
                    if (freq(s) < MAX_FREQ - 9) {
                        freq(s, freq(s) + 2);
                        u16(c + 2, summFreq(c) + 2);
                    }
                } else {
                    s = oneState(c);
                    freq(s, freq(s) + (freq(s) < 32 ? 1 : 0));
                }
            }
            if (successor(s) != 0) {
                break;
            }
            successor(s, upBranch);
            orderFall++;
        }
        // A successor at or below upBranch is a text position rather than a context, so contexts
        // are built for it with foundState swapped in for the call.
        if (successor(s) <= upBranch) {
            int s2 = foundState;
            foundState = s;
            int succ = createSuccessors(false, 0, c);
            successor(s, succ);
            foundState = s2;
        }
        // When exactly one order fell and the walk began at maxContext, foundState takes the new
        // context and the byte just written to text is taken back.
        if (orderFall == 1 && c1 == maxContext) {
            successor(foundState, successor(s));
            text--;
        }
        return successor(s);
    }

    /**
     * Adds the decoded symbol to every context from maxContext down to, but not including,
     * minContext, then moves to the next context. Any failed allocation restarts the model.
     */
    private void updateModel() {
        int fSuccessor = successor(foundState);
        int fFreq = freq(foundState);
        int fSymbol = symbol(foundState);
        int s = 0;
        // Only a symbol with frequency below 31 (MAX_FREQ / 4) raises its count in the suffix.
        // Otherwise s stays 0, and createSuccessors searches on its own.
        if (fFreq < MAX_FREQ / 4 && suffix(minContext) != 0) {
            int c = suffix(minContext);
            if (numStats(c) == 0) {
                s = oneState(c);
                if (freq(s) < 32) {
                    freq(s, freq(s) + 1);
                }
            } else {
                s = stats(c);
                if (symbol(s) != fSymbol) {
                    do {
                        s += 6;
                    } while (symbol(s) != fSymbol);
                    // A state that reaches its predecessor's frequency swaps forward, which keeps
                    // the list roughly sorted.
                    if (freq(s) >= freq(s - 6)) {
                        swapStates(s, s - 6);
                        s -= 6;
                    }
                }
                if (freq(s) < MAX_FREQ - 9) {
                    freq(s, freq(s) + 2);
                    u16(c + 2, summFreq(c) + 2);
                }
            }
        }
        int c = maxContext;
        // At full order with a known successor, only the successor contexts are built and nothing
        // is added to shorter contexts.
        if (orderFall == 0 && fSuccessor != 0) {
            int cs = createSuccessors(true, s, minContext);
            if (cs == 0) {
                successor(foundState, 0);
                restartModel();
            } else {
                successor(foundState, cs);
                maxContext = cs;
            }
            return;
        }
        // The symbol is appended to the text area; reaching unitsStart means text has no room
        // left, and the model restarts.
        u8(text++, fSymbol);
        int succ = text;
        if (text >= unitsStart) {
            restartModel();
            return;
        }
        if (fSuccessor == 0) {
            int cs = reduceOrder(s, minContext);
            if (cs == 0) {
                restartModel();
                return;
            }
            fSuccessor = cs;
        } else if (fSuccessor < unitsStart) {
            int cs = createSuccessors(false, s, minContext);
            if (cs == 0) {
                restartModel();
                return;
            }
            fSuccessor = cs;
        }
        // Once orderFall reaches 0, new states point to the real successor context; until then
        // they point just past the byte written.
        if (--orderFall == 0) {
            succ = fSuccessor;
            text -= maxContext != minContext ? 1 : 0;
        }
        int ns = numStats(minContext);
        // s0 is minContext's escape share: its total minus NumStats minus the found symbol's
        // frequency.
        int s0 = summFreq(minContext) - ns - fFreq;
        int flag = 0x08 * (fSymbol >= 0x40 ? 1 : 0);
        for (; c != minContext; c = suffix(c)) {
            int ns1 = numStats(c);
            if (ns1 != 0) {
                // An odd NumStats means an even symbol count, so every unit is full and the list
                // may need the next class. Four symbols use 2 units, and a fifth needs 3.
                if ((ns1 & 1) != 0) {
                    int oldNU = (ns1 + 1) >> 1;
                    int i = u2i(oldNU);
                    if (i != u2i(oldNU + 1)) {
                        int ptr = allocUnits(i + 1);
                        if (ptr == 0) {
                            restartModel();
                            return;
                        }
                        int oldPtr = stats(c);
                        System.arraycopy(mem, oldPtr, mem, ptr, u2b(oldNU));
                        insertNode(oldPtr, i);
                        u32(c + 4, ptr);
                    }
                }
                // A context whose symbol count is small next to minContext's gets 1 added to
                // SummFreq.
                u16(c + 2, summFreq(c) + (3 * ns1 + 1 < ns ? 1 : 0));
            } else {
                // A one-symbol context becomes a list. Its inline state moves to a new one-unit
                // block, and its frequency doubles below 30 or is set to MAX_FREQ - 4 = 120
                // otherwise.
                int s2 = allocUnits(0);
                if (s2 == 0) {
                    restartModel();
                    return;
                }
                copyState(s2, oneState(c));
                u32(c + 4, s2);
                freq(s2, freq(s2) < MAX_FREQ / 4 - 1 ? freq(s2) << 1 : MAX_FREQ - 4);
                u16(c + 2, freq(s2) + initEsc + (ns > 2 ? 1 : 0));
            }
            // The new symbol's frequency compares 2 * fFreq * (SummFreq + 6) with s0 + SummFreq.
            // With fFreq 1, SummFreq 10 and s0 20 that is 32 against 30, giving 2, and SummFreq
            // grows by 4.
            int cf = 2 * fFreq * (summFreq(c) + 6);
            int sf = s0 + summFreq(c);
            if (cf < 6 * sf) {
                cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
                u16(c + 2, summFreq(c) + 4);
            } else {
                cf = 4 + (cf > 9 * sf ? 1 : 0) + (cf > 12 * sf ? 1 : 0) + (cf > 15 * sf ? 1 : 0);
                u16(c + 2, summFreq(c) + cf);
            }
            // The new state goes right after the last one, at index ns1 + 1, and NumStats grows by
            // one.
            int s2 = stats(c) + 6 * (ns1 + 1);
            successor(s2, succ);
            u8(s2, fSymbol);
            freq(s2, cf);
            u8(c + 1, flags(c) | flag);
            u8(c, ns1 + 1);
        }
        maxContext = minContext = fSuccessor;
    }

    /**
     * Halves the frequencies of minContext's states once one passes MAX_FREQ. The found state
     * moves to the front, and the list is kept sorted by insertion while halving. States left at 0
     * are dropped, and a context left with one state becomes a one-symbol context again, its list
     * freed.
     */
    private void rescale() {
        int stats = stats(minContext);
        int s = foundState;
        if (s != stats) {
            byte[] tmp = new byte[6];
            System.arraycopy(mem, s, tmp, 0, 6);
            for (; s != stats; s -= 6) {
                copyState(s, s - 6);
            }
            System.arraycopy(tmp, 0, mem, s, 6);
        }
        int escFreq = summFreq(minContext) - freq(s);
        int adder = orderFall != 0 ? 1 : 0;
        // The front state gets 4 more before halving, so 125 becomes 64 while orderFall is 0.
        freq(s, (freq(s) + 4 + adder) >> 1);
        int sumFreq = freq(s);
        int i = numStats(minContext);
        do {
            s += 6;
            escFreq -= freq(s);
            freq(s, (freq(s) + adder) >> 1);
            sumFreq += freq(s);
            if (freq(s) > freq(s - 6)) {
                byte[] tmp = new byte[6];
                System.arraycopy(mem, s, tmp, 0, 6);
                int s1 = s;
                do {
                    copyState(s1, s1 - 6);
                    s1 -= 6;
                } while (s1 != stats && (tmp[1] & 0xFF) > freq(s1 - 6));
                System.arraycopy(tmp, 0, mem, s1, 6);
            }
        } while (--i != 0);
        // Sorting leaves zero-frequency states at the end. Counting back from the last one gives
        // how many to drop, and that number is added to escFreq.
        if (freq(s) == 0) {
            int numStats = numStats(minContext);
            do {
                i++;
                s -= 6;
            } while (freq(s) == 0);
            escFreq += i;
            u8(minContext, numStats(minContext) - i);
            if (numStats(minContext) == 0) {
                int symbol = symbol(stats);
                // The lone symbol's frequency comes from its share against the escape: freq 10
                // with escFreq 5 gives (20 + 4) / 5 = 4, capped at MAX_FREQ / 3 = 41.
                int f = (2 * freq(stats) + escFreq - 1) / escFreq;
                f = Math.min(f, MAX_FREQ / 3);
                int succ = successor(stats);
                insertNode(stats, u2i((numStats + 2) >> 1));
                u8(minContext + 1, (flags(minContext) & 0x10) + 0x08 * (symbol >= 0x40 ? 1 : 0));
                foundState = oneState(minContext);
                u8(foundState, symbol);
                freq(foundState, f);
                successor(foundState, succ);
                return;
            }
            int n0 = (numStats + 2) >> 1;
            int n1 = (numStats(minContext) + 2) >> 1;
            if (n0 != n1) {
                u32(minContext + 4, shrinkUnits(stats, n0, n1));
            }
            int f = flags(minContext) & ~0x08;
            s = stats(minContext);
            f |= 0x08 * (symbol(s) >= 0x40 ? 1 : 0);
            for (i = numStats(minContext); i != 0; i--) {
                s += 6;
                f |= 0x08 * (symbol(s) >= 0x40 ? 1 : 0);
            }
            u8(minContext + 1, f);
        }
        // SummFreq becomes the halved total plus half the escape, rounded up. Bit 0x04 is set in
        // Flags, which makeEscFreq adds into the SEE index.
        u16(minContext + 2, sumFreq + escFreq - (escFreq >> 1));
        u8(minContext + 1, flags(minContext) | 0x04);
        foundState = stats(minContext);
    }

    /**
     * At full order with a successor that is already a context, that context is used directly;
     * otherwise the model is updated first.
     */
    private void nextContext() {
        int c = successor(foundState);
        if (orderFall == 0 && c >= unitsStart) {
            minContext = maxContext = c;
        } else {
            updateModel();
            minContext = maxContext;
        }
    }

    /**
     * After a hit past the first state, the state gains 4 and swaps forward when it now outranks
     * its predecessor. Only after such a swap is a frequency over MAX_FREQ rescaled.
     */
    private void update1() {
        int s = foundState;
        freq(s, freq(s) + 4);
        u16(minContext + 2, summFreq(minContext) + 4);
        if (freq(s) > freq(s - 6)) {
            swapStates(s, s - 6);
            foundState = s -= 6;
            if (freq(s) > MAX_FREQ) {
                rescale();
            }
        }
        nextContext();
    }

    private void update1First() {
        // prevSuccess is 1 when the first state held at least half the total, such as freq 6 of
        // SummFreq 12.
        prevSuccess = 2 * freq(foundState) >= summFreq(minContext) ? 1 : 0;
        runLength += prevSuccess;
        u16(minContext + 2, summFreq(minContext) + 4);
        freq(foundState, freq(foundState) + 4);
        if (freq(foundState) > MAX_FREQ) {
            rescale();
        }
        nextContext();
    }

    /**
     * A binary hit adds 1 up to 196, sets prevSuccess and extends the run.
     */
    private void updateBin() {
        freq(foundState, freq(foundState) + (freq(foundState) < 196 ? 1 : 0));
        prevSuccess = 1;
        runLength++;
        nextContext();
    }

    /**
     * After an escape and a find in a shorter context, the run restarts from initRL and the model
     * is always updated.
     */
    private void update2() {
        u16(minContext + 2, summFreq(minContext) + 4);
        freq(foundState, freq(foundState) + 4);
        if (freq(foundState) > MAX_FREQ) {
            rescale();
        }
        runLength = initRL;
        updateModel();
        minContext = maxContext;
    }

    /** The SEE context for an escape from minContext, and its escape frequency in escFreq[0]. */
    private int makeEscFreq(int numMasked, int[] escFreq) {
        int mc = minContext;
        int ns = numStats(mc);
        if (ns == 0xFF) {
            escFreq[0] = 1;
            return DUMMY_SEE;
        }
        // The index takes the ns2Indx row for NumStats + 2, shifted down by 3, at 32 entries a
        // row. It adds 1 when SummFreq exceeds 11 per symbol, 2 when twice NumStats is below the
        // suffix's NumStats plus numMasked, and the Flags.
        int see = (ns2Indx[ns + 2] - 3) * 32 + (summFreq(mc) > 11 * (ns + 1) ? 1 : 0)
                + 2 * (2 * ns < numStats(suffix(mc)) + numMasked ? 1 : 0) + flags(mc);
        // The estimate is the sum scaled down by its shift and is then taken from the sum, so the
        // sum follows a running average. An estimate of 0 becomes 1, so an escape always keeps
        // some range.
        int r = seeSumm[see] >> seeShift[see];
        seeSumm[see] = (seeSumm[see] - r) & 0xFFFF;
        escFreq[0] = r + (r == 0 ? 1 : 0);
        return see;
    }

    /**
     * After a find through this entry, its count ticks down. At 0 the sum doubles and the shift
     * grows by one, up to PERIOD_BITS, and the count restarts at 3 shifted by the old shift.
     */
    private void seeUpdate(int see) {
        if (seeShift[see] < PERIOD_BITS && --seeCount[see] == 0) {
            seeSumm[see] = (seeSumm[see] << 1) & 0xFFFF;
            seeCount[see] = 3 << seeShift[see]++;
        }
    }

    // ---- the range decoder ----

    private long threshold(long total) {
        // Splits range into total steps and returns the step that code falls in; with range 1000,
        // total 10 and code 345, range becomes 100 and the result is 3.
        range = range / total;
        return code / range;
    }

    /**
     * Narrows to the interval from start to start + size, in steps of range, then shifts in bytes.
     * A byte comes in while the top bytes of low and low + range agree, or while range is below
     * BOT; in that case range is first cut to the distance to the next BOT boundary.
     */
    private void decodeRange(DecoderBase.BitInput input, long start, long size) {
        start = (start * range) & 0xFFFFFFFFL;
        low = (low + start) & 0xFFFFFFFFL;
        code = (code - start) & 0xFFFFFFFFL;
        range = (range * size) & 0xFFFFFFFFL;
        for (;;) {
            if ((low ^ ((low + range) & 0xFFFFFFFFL)) >= TOP) {
                if (range >= BOT) {
                    break;
                }
                range = (-low) & (BOT - 1);
            }
            code = ((code << 8) | readByte(input)) & 0xFFFFFFFFL;
            range = (range << 8) & 0xFFFFFFFFL;
            low = (low << 8) & 0xFFFFFFFFL;
        }
    }

    /**
     * A many-symbol context is searched by cumulative frequency, and a one-symbol context is
     * tested with a binSumm probability against BIN_SCALE. On an escape, the symbols already tried
     * are masked and shorter contexts are tried until one has new symbols.
     */
    private int decodeSymbol(DecoderBase.BitInput input) {
        boolean[] masked = new boolean[256];
        if (numStats(minContext) != 0) {
            int s = stats(minContext);
            long count = threshold(summFreq(minContext));
            long hiCnt = freq(s);
            // The first state has its own test so update1First can record whether it was the
            // likely one.
            if (count < hiCnt) {
                decodeRange(input, 0, freq(s));
                foundState = s;
                int symbol = symbol(s);
                update1First();
                return symbol;
            }
            prevSuccess = 0;
            int i = numStats(minContext);
            do {
                s += 6;
                if ((hiCnt += freq(s)) > count) {
                    decodeRange(input, hiCnt - freq(s), freq(s));
                    foundState = s;
                    int symbol = symbol(s);
                    update1();
                    return symbol;
                }
            } while (--i != 0);
            if (count >= summFreq(minContext)) {
                return -2;
            }
            decodeRange(input, hiCnt, summFreq(minContext) - hiCnt);
            // All NumStats + 1 symbols of this context are masked before escaping.
            for (int k = 0, t = stats(minContext); k <= numStats(minContext); k++, t += 6) {
                masked[symbol(t)] = true;
            }
        } else {
            int one = oneState(minContext);
            int row = ns2Indx[freq(one) - 1];
            // The column combines the suffix's size, prevSuccess, the context's flags, and 0x20
            // when runLength is negative.
            int col = ns2BSIndx[numStats(suffix(minContext))] + prevSuccess + flags(minContext) + ((runLength >> 26) & 0x20);
            int prob = binSumm[row][col];
            // Shifting range right by 14 divides it by BIN_SCALE, so prob is a share of 16384.
            range >>>= 14;
            if (code / range < prob) {
                decodeRange(input, 0, prob);
                // A hit raises prob by 128 minus about prob / 128; a miss lowers it by about prob
                // / 128.
                binSumm[row][col] = prob + (1 << INT_BITS) - ((prob + (1 << (PERIOD_BITS - 2))) >> PERIOD_BITS);
                foundState = one;
                int symbol = symbol(one);
                updateBin();
                return symbol;
            }
            decodeRange(input, prob, BIN_SCALE - prob);
            prob = prob - ((prob + (1 << (PERIOD_BITS - 2))) >> PERIOD_BITS);
            binSumm[row][col] = prob;
            // initEsc is read from EXP_ESCAPE at the top bits of the new prob, and updateModel
            // uses it for a new list's SummFreq.
            initEsc = EXP_ESCAPE[prob >> 10];
            masked[symbol(one)] = true;
            prevSuccess = 0;
        }
        int[] ps = new int[256];
        int[] escFreq = new int[1];
        for (;;) {
            int numMasked = numStats(minContext);
            // Skips suffixes whose NumStats equals the previous context's; going past the root
            // returns -1.
            do {
                orderFall++;
                if (suffix(minContext) == 0) {
                    return -1;
                }
                minContext = suffix(minContext);
            } while (numStats(minContext) == numMasked);
            long hiCnt = 0;
            int s = stats(minContext);
            int i = 0;
            // num is the number of unmasked symbols this context has, and the loop collects
            // exactly those states into ps.
            int num = numStats(minContext) - numMasked;
            do {
                if (!masked[symbol(s)]) {
                    hiCnt += freq(s);
                    ps[i++] = s;
                }
                s += 6;
            } while (i != num);
            int see = makeEscFreq(numMasked, escFreq);
            long freqSum = escFreq[0] + hiCnt;
            long count = threshold(freqSum);
            if (count < hiCnt) {
                int k = 0;
                // Finds the first collected state whose cumulative frequency passes count.
                for (hiCnt = freq(ps[0]); hiCnt <= count; hiCnt += freq(ps[++k])) {
                    // finds the symbol's state
                }
                s = ps[k];
                decodeRange(input, hiCnt - freq(s), freq(s));
                seeUpdate(see);
                foundState = s;
                int symbol = symbol(s);
                update2();
                return symbol;
            }
            if (count >= freqSum) {
                return -2;
            }
            decodeRange(input, hiCnt, freqSum - hiCnt);
            // On another escape, the total is added to the SEE sum, and the symbols just tried are
            // masked.
            seeSumm[see] = (int) ((seeSumm[see] + freqSum) & 0xFFFF);
            while (i != 0) {
                masked[symbol(ps[--i])] = true;
            }
        }
    }
}
