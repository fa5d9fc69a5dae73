/*
 * decode() unwraps an outer frame of magic, decoded length and, for the second magic, a codec
 * byte, then decompresses it through HydrologyEntropy. It checks the inner shape header and reads
 * the mask and three NumericPlaneDecoder sections, each holding one value per seed in mask order.
 * A prefix count of set bits per mask word links words to seeds, and window() uses it to cut out
 * one tile's slice of the mask with exactly the seeds inside it.
 */
package garsavex.geo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bounded decoder for the shared freshwater seed mask of an 8x8 tile pack.
 *
 * <p>The mask is stored row by row as little-endian 64-bit words; each set bit owns one seed with
 * a feature, an attribute and a head value, and zero features are rejected.
 */
final class HydrologySharedSeeds {
    /**
     * 1088 is eight 128-cell tiles plus 64 cells, giving 17 words per row and 147,968 mask bytes;
     * the extra 64 lets window() read 192 rows and columns from the last tile.
     */
    private static final int SIDE = 1088, WORDS_PER_ROW = SIDE / 64, MASK_BYTES = SIDE * SIDE / 8;
    private final long[] mask;
    /**
     * ranks[i] counts the set bits in all words before word i, so the seeds of word i are indices
     * ranks[i] to ranks[i + 1] - 1 in features, attributes and heads.
     */
    private final int[] ranks, features;
    private final byte[] attributes;
    private final short[] heads;

    record Window(byte[] mask, int[][] seedVectors) {}

    private HydrologySharedSeeds(long[] mask, int[] ranks, int[] features, byte[] attributes, short[] heads) {
        this.mask = mask; this.ranks = ranks; this.features = features;
        this.attributes = attributes; this.heads = heads;
    }

    static HydrologySharedSeeds decode(byte[] frame) throws IOException {
        try {
            if (frame.length < 8 || frame.length > 16_000_000) throw new IOException("Invalid shared freshwater frame length");
            var outer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
            int magic = outer.getInt();
            // The second magic adds a one-byte codec after the length, so compressed data starts
            // at offset 9 instead of 8; the first magic always means codec 0.
            boolean mixed = magic == 0x48534434;
            if (magic != 0x48534433 && !mixed) throw new IOException("Invalid shared freshwater frame version");
            int rawLength = outer.getInt();
            // The minimum is the 17-byte shape header, the full mask and three 15-byte section
            // headers with no data.
            if (rawLength < 17 + MASK_BYTES + 45 || rawLength > 16_000_000)
                throw new IOException("Invalid shared freshwater transformed length");
            if (mixed && frame.length < 10) throw new IOException("Truncated shared freshwater codec");
            int codec = mixed ? outer.get() & 0xFF : 0;
            byte[] raw = HydrologyEntropy.decode(frame, mixed ? 9 : 8, codec, rawLength);
            if (raw.length != rawLength) throw new IOException("Shared freshwater decoded length mismatch");
            var input = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
            if (input.getInt() != 0x48535333 || (input.getShort() & 0xFFFF) != SIDE || (input.getShort() & 0xFFFF) != SIDE
                    || input.getInt() != MASK_BYTES) throw new IOException("Invalid shared freshwater shape");
            int seedCount = input.getInt(); int count = input.get() & 0xFF;
            if (seedCount < 0 || seedCount > SIDE * SIDE || count != 3)
                throw new IOException("Invalid shared freshwater seed count");
            // The little-endian slice reads the mask without moving input, so input is advanced
            // past the mask by hand.
            var mask = new long[SIDE * WORDS_PER_ROW]; var little = input.slice().order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < mask.length; i++) mask[i] = little.getLong();
            input.position(input.position() + MASK_BYTES);
            var ranks = new int[mask.length + 1];
            for (int i = 0; i < mask.length; i++) ranks[i + 1] = ranks[i] + Long.bitCount(mask[i]);
            if (ranks[ranks.length - 1] != seedCount) throw new IOException("Shared freshwater mask population mismatch");
            int[] features = null; byte[] attributes = null; short[] heads = null;
            int[] widths = {32, 8, 16};
            for (int field = 0; field < 3; field++) {
                if (input.remaining() < 15) throw new IOException("Truncated shared freshwater section");
                int id = input.get() & 0xFF, bits = input.get() & 0xFF, transform = input.get() & 0xFF;
                int width = input.getInt(), height = input.getInt(), encodedLength = input.getInt();
                // Sections must appear in id order 0, 1, 2 with bit widths 32, 8 and 16, each a
                // single row of seedCount values.
                if (id != field || bits != widths[id] || width != seedCount || height != 1
                        || encodedLength < 0 || encodedLength > input.remaining())
                    throw new IOException("Invalid shared freshwater numeric section");
                var encoded = new byte[encodedLength]; input.get(encoded);
                int[] values = NumericPlaneDecoder.decode(encoded, bits, transform, width, height);
                if (id == 0) {
                    features = values;
                    for (int value : features) if (value == 0) throw new IOException("Zero feature in shared wet seed");
                } else if (id == 1) {
                    attributes = new byte[seedCount];
                    // Attributes and heads are narrowed to byte and short here; window() widens
                    // them back as unsigned values.
                    for (int i = 0; i < seedCount; i++) attributes[i] = (byte) values[i];
                } else {
                    heads = new short[seedCount];
                    for (int i = 0; i < seedCount; i++) heads[i] = (short) values[i];
                }
            }
            // Every byte must be consumed, and all three sections must have been read.
            if (input.hasRemaining() || features == null || attributes == null || heads == null)
                throw new IOException("Trailing or missing shared freshwater fields");
            return new HydrologySharedSeeds(mask, ranks, features, attributes, heads);
        } catch (IOException error) { throw error; }
        catch (RuntimeException error) { throw new IOException("Invalid shared freshwater data", error); }
    }
    /**
     * Estimated heap use: 128 bytes plus each array as a 24-byte header and its payload, rounded
     * up to 8. Addition binds tighter than &, so three shorts give (24 + 6 + 7) & ~7 = 32.
     */
    long decodedBytes() {
        return 128 + arrayBytes(mask.length, 8) + arrayBytes(ranks.length, 4)
                + arrayBytes(features.length, 4) + arrayBytes(attributes.length, 1)
                + arrayBytes(heads.length, 2);
    }
    private static long arrayBytes(int length, int width) {
        return 24L + (long) length * width + 7L & ~7L;
    }

    Window window(int localTileX, int localTileZ) {
        if (localTileX < 0 || localTileX > 7 || localTileZ < 0 || localTileZ > 7)
            throw new IllegalArgumentException("Shared freshwater local tile outside8x8 pack");
        // 192 rows of three mask words each, starting at the 128-cell tile origin
        var localMask = new byte[192 * 3 * 8];
        var output = ByteBuffer.wrap(localMask).order(ByteOrder.LITTLE_ENDIAN);
        // A tile spans 128 rows and two 64-bit words, so tile (7, 7) starts at row 896 and word
        // 14, and its window ends at row 1087 and word 16, inside the mask.
        int total = 0, startRow = localTileZ * 128, startWord = localTileX * 2;
        for (int row = 0; row < 192; row++) {
            int word = (startRow + row) * WORDS_PER_ROW + startWord;
            output.putLong(mask[word]); output.putLong(mask[word + 1]); output.putLong(mask[word + 2]);
            // The three words of a row are adjacent in mask, so one rank difference counts their
            // seeds.
            total += ranks[word + 3] - ranks[word];
        }
        var seeds = new int[][] { new int[total], new int[total], new int[total] };
        int at = 0;
        // The second pass copies seeds row by row in mask order: features go to vector 0, and
        // unsigned attributes and heads go to vectors 1 and 2.
        for (int row = 0; row < 192; row++) {
            int word = (startRow + row) * WORDS_PER_ROW + startWord, from = ranks[word], end = ranks[word + 3];
            int count = end - from; System.arraycopy(features, from, seeds[0], at, count);
            for (int i = from; i < end; i++) {
                seeds[1][at + i - from] = attributes[i] & 0xFF;
                seeds[2][at + i - from] = heads[i] & 0xFFFF;
            }
            at += count;
        }
        return new Window(localMask, seeds);
    }
}
