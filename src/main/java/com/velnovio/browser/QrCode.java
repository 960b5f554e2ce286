/*
 * Encodes a string as a QR module matrix in byte mode at versions 1 to 4. encode picks the first
 * level and version whose capacity fits the UTF-8 bytes, then encodeAt runs a fixed pipeline: pack
 * mode, count, data and padding bits, split into blocks with Reed-Solomon check bytes and
 * interleave, draw function patterns, place data in a zigzag, score all eight masks, apply the
 * best and write format bits. A parallel isFunction grid shared by these steps marks reserved
 * modules so placement and masking skip them.
 */
package com.velnovio.browser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Minimal QR encoder (byte mode, versions 1..4), zero-dep. Produces the
 * boolean module matrix. Implements GF(256) RS, function patterns,
 * 8 mask patterns + penalty scoring.
 */
public final class QrCode {

    public static final char LEVEL_L = 'L';
    public static final char LEVEL_M = 'M';
    public static final int MAX_VERSION = 4;

    // capacity[version][level] -> {dataCodewordsPerBlock, ecCodewordsPerBlock, numBlocks}
    // Versions defined for the space actually used (v1 v2 v3 v4).
    private static final int[][][] CAPACITY = {
            null, // version 0 unused
            {{19, 7, 1}, {16, 10, 1}, {13, 13, 1}, {9, 17, 1}},     // v1
            {{34, 10, 1}, {28, 16, 1}, {22, 22, 1}, {16, 28, 1}},   // v2
            {{55, 15, 1}, {44, 26, 1}, {17, 18, 2}, {13, 22, 2}},   // v3
            {{80, 20, 1}, {32, 18, 2}, {24, 26, 2}, {9, 16, 4}},    // v4
    };
    private static final int[][] ALIGNMENT = {null, {}, {6, 18}, {6, 22}, {6, 26}};
    private static final int[] REMAINDER_BITS = {0, 0, 7, 7, 7}; // per version 1..4
    /**
     * Each entry equals data plus check codewords over all blocks for any level of that version,
     * e.g. v3 at Q is 17*2 + 18*2 = 70; it sizes the interleaved output.
     */
    private static final int[] TOTAL_CODEWORDS = {0, 26, 44, 70, 100};

    /**
     * modules is indexed [row][column]; isDark takes x then y and swaps them into that order.
     */
    public static final class Result {
        public final int version;
        public final char level;
        public final boolean[][] modules; // true = dark
        public final int size;
        public Result(int version, char level, boolean[][] modules) {
            this.version = version; this.level = level; this.modules = modules;
            this.size = modules.length;
        }
        public boolean isDark(int x, int y) { return modules[y][x]; }
    }

    private QrCode() {}

    /** Max payload bytes for (version, level). */
    public static int maxBytes(int version, char level) {
        int[] c = capacity(version, level);
        if (c == null) return 0;
        int dataBits = c[0] * c[2] * 8;
        // Twelve header bits are removed before dividing: v1 at M has 16 data codewords, 128 bits,
        // so (128 - 12) / 8 = 14 payload bytes; an unknown version or level gives 0.
        return (dataBits - 12) / 8; // 4-bit mode + 8-bit count (versions <=9)
    }

    /**
     * Index order L, M, Q, H matches the columns of CAPACITY.
     */
    private static int levelIndex(char level) {
        switch (level) { case LEVEL_L: return 0; case LEVEL_M: return 1;
            case 'Q': return 2; case 'H': return 3; default: return -1; }
    }

    private static int[] capacity(int version, char level) {
        if (version < 1 || version > MAX_VERSION) return null;
        int li = levelIndex(level);
        if (li < 0) return null;
        return CAPACITY[version][li];
    }

    /** Encode text, auto-selecting the smallest version (<=v4); tries level M
     *  first, falls back to L. Returns null if empty or too big. */
    public static Result encode(String text) {
        if (text == null || text.isEmpty()) return null;
        byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Every version is tried at M before any at L, so 15 bytes exceed v1-M's 14 and land at
        // v2-M (26 bytes) rather than v1-L; anything over 78 bytes, v4-L's limit, returns null.
        for (char lvl : new char[]{LEVEL_M, LEVEL_L}) {
            for (int v = 1; v <= MAX_VERSION; v++) {
                if (data.length <= maxBytes(v, lvl)) {
                    return encodeAt(data, v, lvl);
                }
            }
        }
        return null;
    }

    /**
     * Callers must pass a version and level that capacity accepts, since cap is used without a
     * null test. Format bits are written after masking because they encode the chosen mask, and
     * masking skips function modules so earlier patterns stay intact.
     */
    static Result encodeAt(byte[] data, int version, char level) {
        int[] cap = capacity(version, level);
        int dataCw = cap[0], blocks = cap[2];
        int totalData = dataCw * blocks;

        byte[] codewords = buildDataBits(data, totalData);
        codewords = buildCodewords(codewords, version, level);

        int size = sizeOf(version);
        boolean[][] modules = new boolean[size][size];
        boolean[][] isFunction = new boolean[size][size];
        drawFunctionPatterns(modules, isFunction, version);
        placeData(modules, isFunction, codewords, version);
        // chooseMask scores copies, so modules is still unmasked when applyMask runs next.
        int mask = chooseMask(modules, isFunction, version, level);
        applyMask(modules, isFunction, mask);
        drawFormat(modules, isFunction, version, level, mask);
        return new Result(version, level, modules);
    }

    /**
     * Side grows by 4 per version: 21 for v1, 33 for v4.
     */
    public static int sizeOf(int version) { return 17 + 4 * version; }

    // ---------- data bits ----------
    private static byte[] buildDataBits(byte[] data, int totalDataCw) {
        BitBuffer bb = new BitBuffer();
        bb.appendBits(0b0100, 4);            // byte mode
        // Eight bits suffice because maxBytes caps payloads at 78 bytes.
        bb.appendBits(data.length, 8);       // char count (versions 1-9)
        for (byte b : data) bb.appendBits(b & 0xFF, 8);
        // terminator
        int capBits = totalDataCw * 8;
        // Up to four zero terminator bits, fewer when data nearly fills capacity; as capBits is a
        // multiple of 8, the byte alignment below stays within it. Example: 14 bytes at v1-M make
        // 124 bits, and 4 terminator bits fill 128 exactly.
        int term = Math.min(4, capBits - bb.length());
        bb.appendBits(0, term);
        while (bb.length() % 8 != 0) bb.appendBits(0, 1);
        byte[] out = new byte[totalDataCw];
        int i = 0;
        for (; i < bb.length() / 8; i++) out[i] = (byte) bb.getByte(i);
        // alternating pad codewords
        boolean t = true;
        // Leftover codewords alternate 0xEC and 0x11, starting with 0xEC.
        for (; i < totalDataCw; i++) {
            out[i] = (byte) (t ? 0xEC : 0x11);
            t = !t;
        }
        return out;
    }

    // ---------- RS blocks + interleave ----------
    private static byte[] buildCodewords(byte[] data, int version, char level) {
        int[] cap = capacity(version, level);
        int dataCw = cap[0], ecPer = cap[1], blocks = cap[2];
        byte[][] blockData = new byte[blocks][];
        byte[][] blockEc = new byte[blocks][];
        // All blocks share one length and come from consecutive slices of data.
        for (int b = 0; b < blocks; b++) {
            byte[] d = new byte[dataCw];
            System.arraycopy(data, b * dataCw, d, 0, dataCw);
            blockData[b] = d;
            blockEc[b] = reedSolomon(d, ecPer);
        }
        byte[] all = new byte[TOTAL_CODEWORDS[version]];
        int idx = 0;
        // Interleaving takes byte i of every block before byte i+1, data first then check bytes;
        // with v4-H's four blocks the output starts block0[0], block1[0], block2[0], block3[0].
        for (int i = 0; i < dataCw; i++)
            for (int b = 0; b < blocks; b++) all[idx++] = blockData[b][i];
        for (int i = 0; i < ecPer; i++)
            for (int b = 0; b < blocks; b++) all[idx++] = blockEc[b][i];
        return all;
    }

    // ---------- GF(256) + Reed-Solomon ----------
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];
    static {
        // EXP[i] is the i-th power of 2 in the field and LOG its inverse; doubling EXP to 512 lets
        // gfMul add two logs (at most 508) without reducing modulo 255. LOG[0] is never set, hence
        // gfMul's early return on zero.
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x; LOG[x] = i;
            x <<= 1;
            if ((x & 0x100) != 0) x ^= 0x11D; // primitive poly 0x11d
        }
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }
    private static int gfMul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return EXP[LOG[a] + LOG[b]];
    }
    /** Reed-Solomon ECC for a data block: divide by the generator poly of
     *  degree ecLen, remainder = ecLen parity codewords. */
    static byte[] reedSolomon(byte[] data, int ecLen) {
        int[] gen = rsDivisor(ecLen);
        int[] rem = new int[ecLen];
        // Shift-register long division: the input byte XOR the leading remainder coefficient is
        // the factor, the remainder shifts one place forward, and the divisor times the factor is
        // added; after the last byte rem holds the check bytes, highest degree first. ecLen must
        // be at least 1.
        for (byte d : data) {
            int factor = (d & 0xFF) ^ rem[0];
            System.arraycopy(rem, 1, rem, 0, ecLen - 1);
            rem[ecLen - 1] = 0;
            for (int i = 0; i < ecLen; i++) rem[i] ^= gfMul(gen[i], factor);
        }
        byte[] out = new byte[ecLen];
        for (int i = 0; i < ecLen; i++) out[i] = (byte) rem[i];
        return out;
    }
    /**
     * Builds the product of (x - r) for r = 1, 2, 4, ... over degree factors, stored highest
     * degree first without its leading 1; it starts as the constant 1 in the last slot and each
     * pass multiplies by one factor in place.
     */
    private static int[] rsDivisor(int degree) {
        int[] g = new int[degree];
        g[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                g[j] = gfMul(g[j], root);
                if (j + 1 < degree) g[j] ^= g[j + 1];
            }
            root = gfMul(root, 0x02);
        }
        return g;
    }

    // ---------- function patterns ----------
    private static void drawFunctionPatterns(boolean[][] modules, boolean[][] isFunction, int version) {
        int size = sizeOf(version);
        // timing
        for (int i = 0; i < size; i++) {
            // Timing lines span all of row and column 6; finders drawn afterwards overwrite their
            // ends.
            setFunction(modules, isFunction, 6, i, i % 2 == 0);
            setFunction(modules, isFunction, i, 6, i % 2 == 0);
        }
        // finder patterns + separators
        drawFinder(modules, isFunction, 3, 3);
        drawFinder(modules, isFunction, size - 4, 3);
        drawFinder(modules, isFunction, 3, size - 4);
        // alignment
        int[] al = ALIGNMENT[version];
        // Centres are every pair from ALIGNMENT except the three overlapping finders; for {6, 18}
        // only (18, 18) is drawn, and version 1 draws none.
        for (int cx : al) for (int cy : al) {
            if (cx == 6 && cy == 6) continue;
            if (cx == 6 && cy == al[al.length - 1]) continue;
            if (cx == al[al.length - 1] && cy == 6) continue;
            drawAlignment(modules, isFunction, cx, cy);
        }
        // reserve format areas + dark module
        for (int i = 0; i < 9; i++) {
            if (i != 6) { setFunction(modules, isFunction, 8, i, false); setFunction(modules, isFunction, i, 8, false); }
        }
        for (int i = 0; i < 8; i++) {
            setFunction(modules, isFunction, size - 1 - i, 8, false);
            setFunction(modules, isFunction, 8, size - 1 - i, false);
        }
        // Always-dark module in column 8 on row size-8.
        setFunction(modules, isFunction, 8, size - 8, true);
    }

    /**
     * Paints a 9x9 square by Chebyshev distance from the centre: rings 0, 1 and 3 dark, 2 and 4
     * light, so the separator is included; off-grid cells are clipped.
     */
    private static void drawFinder(boolean[][] modules, boolean[][] isFunction, int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = cx + dx, y = cy + dy;
                if (x < 0 || y < 0 || x >= modules.length || y >= modules.length) continue;
                int d = Math.max(Math.abs(dx), Math.abs(dy));
                boolean on = d != 2 && d != 4;
                setFunction(modules, isFunction, x, y, on);
            }
        }
    }
    /**
     * Dark centre and outer ring, light ring at distance 1; no bounds check, as ALIGNMENT centres
     * keep the 5x5 inside the grid.
     */
    private static void drawAlignment(boolean[][] modules, boolean[][] isFunction, int cx, int cy) {
        for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            setFunction(modules, isFunction, cx + dx, cy + dy, d != 1);
        }
    }
    /**
     * Marking isFunction is what makes placeData and applyMask leave the module alone.
     */
    private static void setFunction(boolean[][] modules, boolean[][] isFunction, int x, int y, boolean dark) {
        modules[y][x] = dark; isFunction[y][x] = true;
    }

    // ---------- data placement (two-column zigzag) ----------
    private static void placeData(boolean[][] modules, boolean[][] isFunction, byte[] codewords, int version) {
        int size = sizeOf(version);
        int bitIdx = 0, totalBits = codewords.length * 8;
        int col; int rowStart = size - 1; boolean upward = true;
        // Column pairs run right to left; col 6 becomes 5 once, so for v1 the right columns are
        // 20, 18, ... 8, then 5, 3, 1.
        for (col = size - 1; col >= 1; col -= 2) {
            if (col == 6) col = 5; // skip timing column
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < 2; j++) {
                    int c = col - j;
                    // Within a pair the right column fills before the left, and direction flips
                    // between pairs.
                    int r = upward ? (rowStart - i) : i;
                    if (isFunction[r][c]) continue;
                    // Bits go MSB first; free modules left after the last codeword stay light.
                    if (bitIdx < totalBits) {
                        boolean bit = ((codewords[bitIdx >>> 3] >>> (7 - (bitIdx & 7))) & 1) != 0;
                        modules[r][c] = bit; bitIdx++;
                    }
                }
            }
            upward = !upward;
        }
    }

    // ---------- mask patterns + penalty ----------
    private static boolean maskBit(int mask, int x, int y) {
        // x is the column and y the row; a module flips where the condition holds.
        switch (mask) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return (x / 3 + y / 2) % 2 == 0;
            case 5: return ((x * y) % 2 + (x * y) % 3) == 0;
            case 6: return (((x * y) % 2 + (x * y) % 3) % 2) == 0;
            case 7: return (((x + y) % 2 + (x * y) % 3) % 2) == 0;
            default: throw new IllegalArgumentException("bad mask " + mask);
        }
    }
    private static void applyMask(boolean[][] modules, boolean[][] isFunction, int mask) {
        int size = modules.length;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            if (isFunction[y][x]) continue;
            if (maskBit(mask, x, y)) modules[y][x] = !modules[y][x];
        }
    }
    private static int chooseMask(boolean[][] modules, boolean[][] isFunction, int version, char level) {
        int size = modules.length; int best = Integer.MAX_VALUE; int bestMask = 0;
        // Each candidate carries its own format bits so they count in the score; the strict
        // comparison keeps the lower mask number on ties.
        for (int mask = 0; mask < 8; mask++) {
            boolean[][] cand = new boolean[size][size];
            for (int y = 0; y < size; y++) System.arraycopy(modules[y], 0, cand[y], 0, size);
            applyMask(cand, isFunction, mask);
            drawFormat(cand, isFunction, version, level, mask);
            int score = penaltyScore(cand);
            if (score < best) { best = score; bestMask = mask; }
        }
        return bestMask;
    }

    // ---------- format info ----------
    static int formatBits(char level, int mask) {
        int ecBits;
        switch (level) { case LEVEL_L: ecBits = 0b01; break; case LEVEL_M: ecBits = 0b00; break;
            case 'Q': ecBits = 0b11; break; case 'H': ecBits = 0b10; break;
            default: throw new IllegalArgumentException("bad level " + level); }
        // Five data bits, two for level and three for mask, get a 10-bit remainder of division by
        // 0x537 appended, then the 15-bit word is XORed with 0x5412; for M with mask 0 both are
        // zero, giving 0x5412.
        int data = (ecBits << 3) | mask;
        int rem = data;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >> 9) * 0x537);
        return ((data << 10) | rem) ^ 0x5412;
    }
    private static void drawFormat(boolean[][] modules, boolean[][] isFunction, int version, char level, int mask) {
        int size = sizeOf(version);
        int bits = formatBits(level, mask);
        // First copy wraps the top-left finder: bits 0-5 down column 8 skipping row 6, bits 6-8
        // round the corner, bits 9-14 leftward along row 8 skipping column 6.
        for (int i = 0; i <= 5; i++) setFunction(modules, isFunction, 8, i, getBit(bits, i));
        setFunction(modules, isFunction, 8, 7, getBit(bits, 6));
        setFunction(modules, isFunction, 8, 8, getBit(bits, 7));
        setFunction(modules, isFunction, 7, 8, getBit(bits, 8));
        for (int i = 9; i < 15; i++) setFunction(modules, isFunction, 14 - i, 8, getBit(bits, i));
        // Second copy: bits 0-7 leftward along row 8 from the right edge, bits 8-14 down column 8
        // from row size-7 to the bottom; the always-dark module at row size-8 is set again after.
        for (int i = 0; i < 8; i++) setFunction(modules, isFunction, size - 1 - i, 8, getBit(bits, i));
        for (int i = 8; i < 15; i++) setFunction(modules, isFunction, 8, size - 15 + i, getBit(bits, i));
        setFunction(modules, isFunction, 8, size - 8, true);
    }
    /**
     * Bit 0 is the least significant.
     */
    private static boolean getBit(int v, int i) { return ((v >>> i) & 1) != 0; }

    // ---------- penalty ----------
    static int penaltyScore(boolean[][] modules) {
        // Sums four penalties: runs in rows and columns, same-colour 2x2 squares with overlaps
        // each counted, finder-like sequences, and dark/light imbalance.
        int size = modules.length; int score = 0;
        for (int y = 0; y < size; y++) score += runPenalty(modules[y]);
        for (int x = 0; x < size; x++) {
            boolean[] col = new boolean[size];
            for (int y = 0; y < size; y++) col[y] = modules[y][x];
            score += runPenalty(col);
        }
        for (int y = 0; y < size - 1; y++) for (int x = 0; x < size - 1; x++) {
            boolean c = modules[y][x];
            if (c == modules[y][x + 1] && c == modules[y + 1][x] && c == modules[y + 1][x + 1]) score += 3;
        }
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            if (finderLike(modules, x, y, 1, 0) || finderLike(modules, x, y, 0, 1)) score += 40;
        }
        int dark = 0;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) if (modules[y][x]) dark++;
        int total = size * size;
        // k is the ceiling of |20*dark - 10*total| / total minus one, whole 5% steps away from
        // half dark; for v1's 441 modules with 300 dark, (1590 + 440) / 441 = 4, so k = 3 and 30
        // is added.
        int k = (int) (Math.abs(dark * 20L - 10L * total) + total - 1) / total - 1;
        score += 10 * k;
        return score;
    }
    private static int runPenalty(boolean[] a) {
        int score = 0, run = 0, last = -1;
        // Index a.length reads as -1, never equal to a module, so the final run is flushed; last
        // starts at -1 for the same reason. A run of 7 scores 3 + 2 = 5.
        for (int i = 0; i <= a.length; i++) {
            int v = i < a.length ? (a[i] ? 1 : 0) : -1;
            if (v == last) run++;
            else {
                if (run >= 5) score += 3 + (run - 5);
                last = v; run = 1;
            }
        }
        return score;
    }
    private static boolean finderLike(boolean[][] modules, int x, int y, int dx, int dy) {
        int size = modules.length;
        // Tests each 7-module window along (dx, dy) holding (x, y) at positions 0 to 4 against
        // this 1:1:3:1:1 pattern; windows leaving the grid never match.
        final int[] pat = {1, 0, 1, 1, 1, 0, 1};
        // scan 7-module windows starting at offsets -4..0 from (x, y)
        for (int d = -4; d <= 0; d++) {
            boolean match = true;
            for (int i = 0; i < 7; i++) {
                int px = x + (d + i) * dx, py = y + (d + i) * dy;
                if (px < 0 || py < 0 || px >= size || py >= size || (modules[py][px] ? 1 : 0) != pat[i]) { match = false; break; }
            }
            if (match) {
                boolean prefixLight = true, suffixLight = true;
                // A match counts when the four modules before or the four after are all light;
                // off-grid modules count as light.
                for (int i = 1; i <= 4; i++) {
                    int pbx = x + (d - i) * dx, pby = y + (d - i) * dy;
                    if (pbx >= 0 && pby >= 0 && pbx < size && pby < size && modules[pby][pbx]) prefixLight = false;
                    int sbx = x + (d + 7 + i - 1) * dx, sby = y + (d + 7 + i - 1) * dy;
                    if (sbx >= 0 && sby >= 0 && sbx < size && sby < size && modules[sby][sbx]) suffixLight = false;
                }
                if (prefixLight || suffixLight) return true;
            }
        }
        return false;
    }

    // ---------- BitBuffer ----------
    private static final class BitBuffer {
        private final java.util.ArrayList<Byte> bytes = new java.util.ArrayList<>();
        private int bitLength = 0;
        /**
         * Packs the low len bits of val MSB first, opening a zero byte at each multiple of 8; len
         * 0 appends nothing.
         */
        void appendBits(int val, int len) {
            for (int i = len - 1; i >= 0; i--) {
                int bit = (val >>> i) & 1;
                if (bitLength % 8 == 0) bytes.add((byte) 0);
                bytes.set(bytes.size() - 1, (byte) (bytes.get(bytes.size() - 1) | (bit << (7 - bitLength % 8))));
                bitLength++;
            }
        }
        int length() { return bitLength; }
        int getByte(int i) { return bytes.get(i) & 0xFF; }
    }
}
