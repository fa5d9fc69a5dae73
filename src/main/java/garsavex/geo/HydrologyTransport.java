/*
 * Serves decoded 128×128 freshwater tiles from hash-checked pack files. The constructor checks a
 * JSON descriptor against an expected SHA-256, a source id and a set of known originals. tile()
 * maps a tile coordinate to an 8×8 pack and a slot within it. loadPack reads, hashes and
 * bounds-checks each pack on first use and stores it in a static cache keyed by instance and pack
 * coordinate. Each slot is entropy-decoded by HydrologyEntropy. decodePayload then rebuilds 8-byte
 * cells from numeric sections, optionally over a nearest-seed prediction from predict, and the
 * result must match both an embedded SHA-256 and a CRC32.
 */
package garsavex.geo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.zip.CRC32;

final class HydrologyTransport {
    /**
     * Records compare by component and HydrologyTransport keeps Object identity equality, so packs
     * of two instances never share a cache entry even at the same coordinates.
     */
    private record Key(HydrologyTransport owner, int x, int z) {}
    /**
     * One verified pack kept whole; offsets and lengths give 64 slot extents into bytes, indexed
     * z*8+x, with length 0 for an empty slot, and seeds is null unless the pack carries a shared
     * seed block.
     */
    private record Pack(byte[] bytes, int[] offsets, int[] lengths, HydrologySharedSeeds seeds) {}
    // Loaded packs share one byte-budgeted cache.
    private static final ByteBudgetCache<Key, Pack> PACKS =
            new ByteBudgetCache<>(16L << 20, 4,
                    p -> p.bytes.length + 512L + 64L + (p.seeds == null ? 0 : p.seeds.decodedBytes()));
    /**
     * Maps a squared pixel distance q to floorDiv(floor(8·√q) − 3, 2); 1049 is the first q whose
     * value reaches 128 (√67136 ≈ 259.1 gives 128, while q = 1048 gives 127), so predict treats
     * any larger distance as 128; index 0 stays 0.
     */
    private static final int[] QUARTERS = new int[1049];
    static {
        for (int q = 1; q < QUARTERS.length; q++) QUARTERS[q] = exactQuarterDistance(q);
    }
    /**
     * The counters cover the packs of every instance, since the cache is static.
     */
    static ByteBudgetCache.Stats stats() { return PACKS.stats(); }
    /**
     * entries is the descriptor's "packs" object, keyed by pack file name.
     */
    private final GeoTileLoader.Input input; private final JsonObject entries;
    /**
     * originals maps pack names to original SHA-256 hex and decides which packs tile() will try;
     * format is 2, 3 or 4 and limits which pack and tile magics are accepted.
     */
    private final Map<String, String> originals; private final int format;

    /**
     * Any mismatch throws, so a constructed instance always holds a checked descriptor;
     * allowPartial relaxes only the completeness flag and the rule that every original has an
     * entry.
     */
    HydrologyTransport(GeoTileLoader.Input input, String id, Map<String, String> originals,
                       String descriptorSha, boolean allowPartial) throws Exception {
        this.input = input; this.originals = originals;
        try (InputStream in = input.open("transport.json")) {
            if (in == null) throw new IOException("Missing freshwater transport descriptor");
            // Reading one byte past the 8,000,000 limit lets the next check tell an oversized file
            // from one exactly at the limit.
            byte[] b = in.readNBytes(8_000_001);
            // sha() yields lowercase hex, so descriptorSha must be lowercase to match.
            if (b.length > 8_000_000 || !sha(b).equals(descriptorSha))
                throw new IOException("Freshwater transport descriptor SHA/length mismatch");
            JsonObject root = JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
            format = root.get("format_version").getAsInt();
            // && binds tighter than ||, so the completeness flag is consulted only when
            // allowPartial is false.
            if ((format != 2 && format != 3 && format != 4) || !id.equals(root.get("source_fields_id").getAsString())
                    || !allowPartial && !root.get("complete").getAsBoolean())
                throw new IOException("Freshwater transport version/identity/completeness mismatch");
            entries = root.getAsJsonObject("packs");
            // Without allowPartial the pack names must equal the originals' names exactly, with
            // none extra and none missing.
            if (!allowPartial && !entries.keySet().equals(originals.keySet()))
                throw new IOException("Freshwater transport pack coverage mismatch");
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                JsonObject v = e.getValue().getAsJsonObject();
                // A name absent from originals compares against null and fails, so even in partial
                // mode every listed pack must be a known original; the packed hash must be 64
                // lowercase hex digits to be comparable with sha().
                if (!e.getKey().matches("-?[0-9]+_-?[0-9]+\\.hgp")
                        || !Objects.equals(originals.get(e.getKey()), v.get("original_sha256").getAsString())
                        || !v.get("packed_sha256").getAsString().matches("[a-f0-9]{64}"))
                    throw new IOException("Freshwater transport original identity mismatch");
            }
        }
    }

    /**
     * Returns an empty array both for a pack not in originals and for an empty slot; otherwise the
     * pack comes from the shared cache, loaded through loadPack when absent, and the slot is
     * decoded again on every call.
     */
    byte[] tile(int tx, int tz) {
        // floorDiv and the floorMod below keep negative coordinates correct: tile (-1, 9) lies in
        // pack (-1, 1) at slot 1*8+7 = 15.
        int gx = Math.floorDiv(tx, 8), gz = Math.floorDiv(tz, 8);
        String id = gx + "_" + gz + ".hgp";
        // This checks originals rather than entries, so in partial mode a known pack with no
        // descriptor entry reaches loadPack and fails there.
        if (!originals.containsKey(id)) return new byte[0];
        Pack pack = PACKS.get(new Key(this, gx, gz), () -> loadPack(gx, gz));
        int slot = Math.floorMod(tz, 8) * 8 + Math.floorMod(tx, 8);
        if (pack.lengths[slot] == 0) return new byte[0];
        try {
            // Copying gives decodeTile an array exactly the tile's length; any decode failure
            // surfaces unchecked, naming the tile.
            return decodeTile(Arrays.copyOfRange(pack.bytes, pack.offsets[slot],
                    pack.offsets[slot] + pack.lengths[slot]), tx, tz, pack.seeds);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Cannot decode freshwater transport tile " + tx + "," + tz, e);
        }
    }

    /**
     * Validates the whole layout before the pack can be cached: header, seed block bounds, and
     * non-empty slots lying back to back in slot order right after the header or seed block and
     * ending exactly at the file end.
     */
    private Pack loadPack(int gx, int gz) throws Exception {
        JsonObject e = entries.getAsJsonObject(gx + "_" + gz + ".hgp");
        if (e == null) throw new IOException("Missing freshwater transport pack entry");
        try (InputStream in = input.open(gx + "_" + gz + ".hgs")) {
            if (in == null) throw new IOException("Missing freshwater transport pack");
            // Reading one byte past the 16,000,000 limit detects oversized packs.
            byte[] b = in.readNBytes(16_000_001);
            if (b.length > 16_000_000 || !sha(b).equals(e.get("packed_sha256").getAsString()))
                throw new IOException("Freshwater transport pack SHA/size mismatch");
            ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN);
            // The legacy header is five ints (20 bytes) plus the 64 × 8-byte slot table, 532
            // bytes; the two newer magics add a seed offset and length, giving 540.
            if (b.length < 532) throw new IOException("Truncated freshwater transport pack");
            int magic = h.getInt();
            boolean modern = magic == 0x56485333 || magic == 0x56485334;
            // Magic 0x56485333 needs format 3 or above, 0x56485334 exactly format 4, and the
            // legacy magic any format; the header must also repeat the pack coordinates, the
            // constant 64 and the file's own length.
            if ((magic != 0x56485332 && !modern)
                    || ((magic == 0x56485333) && format < 3)
                    || (magic == 0x56485334 && format != 4)
                    || (modern && b.length < 540)
                    || h.getInt() != gx || h.getInt() != gz
                    || h.getInt() != 64 || h.getInt() != b.length)
                throw new IOException("Invalid freshwater transport pack header");
            int seedOffset = modern ? h.getInt() : 0;
            int seedLength = modern ? h.getInt() : 0;
            boolean shared = modern && seedLength > 0;
            // A seed block must start right after the 540-byte header, hold at least 8 bytes and
            // fit in the file; 0x56485333 requires one, while 0x56485334 may give length 0 for no
            // shared seeds.
            if (modern && (seedOffset != 540 || seedLength < 0
                    || seedLength > b.length - 540 || (shared && seedLength < 8)
                    || (magic == 0x56485333 && !shared)))
                throw new IOException("Invalid shared freshwater seed bounds");
            int[] offsets = new int[64], lengths = new int[64];
            // expected is where the next non-empty slot must begin: with a 100-byte seed block and
            // slots 0 and 5 of 300 and 200 bytes, their offsets must be 640 and 940 and the file
            // 1,140 bytes.
            int expected = modern ? 540 + seedLength : 532;
            for (int i = 0; i < 64; i++) {
                offsets[i] = h.getInt(); lengths[i] = h.getInt();
                // Empty slots must have offset 0; others need 24 to 2,000,000 bytes, as decodeTile
                // requires, and the bound is written as b.length − expected so expected + length
                // cannot overflow.
                if (lengths[i] == 0) {
                    if (offsets[i] != 0) throw new IOException("Invalid empty freshwater slot");
                } else if (lengths[i] < 24 || lengths[i] > 2_000_000
                        || offsets[i] != expected || lengths[i] > b.length - expected) {
                    throw new IOException("Invalid freshwater slot bounds");
                } else {
                    // Mixed-codec tiles are accepted only in format 4.
                    if (format < 4 && ByteBuffer.wrap(b, offsets[i], 4).getInt() == 0x48535434)
                        throw new IOException("Unexpected version4 freshwater tile");
                    expected += lengths[i];
                }
            }
            // Together with the per-slot checks this rules out gaps, overlaps and trailing bytes.
            if (expected != b.length) throw new IOException("Trailing freshwater transport data");
            // Before format 4 the seed block must begin with 0x48534433.
            if (shared && format < 4 && ByteBuffer.wrap(b, seedOffset, 4).getInt() != 0x48534433)
                throw new IOException("Unexpected version4 shared freshwater seeds");
            // Seeds are decoded once per load, and their decoded size counts toward the cache
            // weight.
            HydrologySharedSeeds seeds = shared ? HydrologySharedSeeds.decode(
                    Arrays.copyOfRange(b, seedOffset, seedOffset + seedLength)) : null;
            return new Pack(b, offsets, lengths, seeds);
        }
    }

    /**
     * With no seeds, tiles with magic 0x48535433 or a shared-seed predictor are rejected.
     */
    static byte[] decodeTile(byte[] p, int tx, int tz) throws Exception {
        return decodeTile(p, tx, tz, null);
    }

    /**
     * Layout: a 24-byte header of magic, tile x and z, output size, predictor length and CRC32;
     * then, for magic 0x48535434 only, one codec byte; then the entropy-coded predictor.
     */
    private static byte[] decodeTile(byte[] p, int tx, int tz,
                                     HydrologySharedSeeds seeds) throws Exception {
        if (p.length < 24 || p.length > 2_000_000) throw new IOException("Invalid freshwater tile length");
        ByteBuffer h = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN);
        int magic = h.getInt();
        boolean tl4 = magic == 0x48535434;
        // The size field must be 131,072, equal to the 128×128×8 bytes decodePayload returns.
        if ((magic != 0x48535432 && magic != 0x48535433 && !tl4)
                || (magic == 0x48535433 && seeds == null)
                || h.getInt() != tx || h.getInt() != tz || h.getInt() != 131_072)
            throw new IOException("Invalid freshwater tile header");
        int rawLength = h.getInt(); long crc = Integer.toUnsignedLong(h.getInt());
        // The lower bound 41 matches the smallest predictor decodePayload accepts.
        if (rawLength < 41 || rawLength > 2_000_000) throw new IOException("Invalid freshwater transformed length");
        if (tl4 && p.length < 26) throw new IOException("Truncated freshwater tile codec");
        // Older tile magics use codec 0 and their payload starts at byte 24.
        int codec = tl4 ? (h.get() & 0xFF) : 0;
        byte[] predictor = HydrologyEntropy.decode(p, tl4 ? 25 : 24, codec, rawLength);
        boolean shared = ByteBuffer.wrap(predictor).getInt() == 0x48505233;
        // Tile magic 0x48535433 requires a shared predictor and 0x48535432 forbids one; 0x48535434
        // allows either, though a shared one still needs seeds.
        if ((magic == 0x48535433 && !shared) || (magic == 0x48535432 && shared)
                || (shared && seeds == null))
            throw new IOException("Freshwater tile predictor/shared seed mismatch");
        // The seed window is picked by the tile's slot column and row, so tx = -1 asks for column
        // 7.
        byte[] raw = decodePayload(predictor,
                shared ? seeds.window(Math.floorMod(tx, 8), Math.floorMod(tz, 8)) : null);
        CRC32 check = new CRC32(); check.update(raw);
        // The header CRC was widened with toUnsignedLong so it compares with CRC32's unsigned
        // value.
        if (check.getValue() != crc) throw new IOException("Freshwater canonical CRC mismatch");
        return raw;
    }

    /**
     * Has no seed window, so predictors with the shared magic fail the shape check.
     */
    static byte[] decodePayload(byte[] payload) throws Exception {
        return decodePayload(payload, null);
    }

    /**
     * Layout: magic, width, height (both 128); for the visual magic a byte 32, a long 1 and bitmap
     * length 4,608; a 32-byte SHA-256 of the result and a section count; for the visual magic the
     * seed bitmap; then per section a 15-byte descriptor and its encoded plane.
     */
    private static byte[] decodePayload(byte[] p, HydrologySharedSeeds.Window shared)
            throws Exception {
        // 41 bytes is the smallest layout: 8 of magic and shape, 32 of hash and 1 of count; the
        // visual extras need 46 more, checked below.
        if (p.length < 41) throw new IOException("Truncated freshwater predictor");
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN);
        int magic = b.getInt(), w = b.getShort() & 0xFFFF, h = b.getShort() & 0xFFFF;
        boolean sharedMagic = magic == 0x48505233;
        if ((magic != 0x48535032 && magic != 0x48504C32 && !sharedMagic)
                || w != 128 || h != 128
                || sharedMagic != (shared != null))
            throw new IOException("Invalid freshwater predictor shape/version");
        boolean visual = magic == 0x48535032;
        int haloLength = 0;
        if (visual) {
            if (b.remaining() < 46 || b.get() != 32 || b.getLong() != 1L)
                throw new IOException("Invalid freshwater halo/presence");
            haloLength = b.getInt();
            // 4,608 bytes are 36,864 bits, one per cell of the 192×192 grid predict scans.
            if (haloLength != 4_608)
                throw new IOException("Invalid freshwater halo/presence");
        }
        byte[] hash = new byte[32]; b.get(hash);
        int count = b.get() & 0xFF;
        if (count != (visual ? 7 : 4) || b.remaining() < haloLength)
            throw new IOException("Invalid freshwater predictor sections");
        byte[] halo = new byte[haloLength];
        if (visual) b.get(halo);
        int seeds = 0;
        // Each set bit is one seed, so seeds is how many values the visual sections 0 to 2 must
        // hold.
        for (byte q : halo) seeds += Integer.bitCount(q & 0xFF);
        int[][] sec = new int[count][];
        int[] bits = visual ? new int[]{32, 8, 16, 32, 8, 8, 16} : new int[]{32, 8, 8, 16};
        for (int s = 0; s < count; s++) {
            if (b.remaining() < 15) throw new IOException("Truncated freshwater section descriptor");
            int id = b.get() & 0xFF, bitCount = b.get() & 0xFF,
                    transform = b.get() & 0xFF, w2 = b.getInt(), h2 = b.getInt(), n = b.getInt();
            // In the visual form sections 0 to 2 hold one value per seed and the rest one per
            // cell; w2 can be 0 only when that count is 0.
            int expectedCount = visual && id < 3 ? seeds : 16_384;
            // Ids must be below count and unique, so after count iterations every section is
            // present exactly once, each with its slot's bit width.
            if (id >= count || sec[id] != null || bitCount != bits[id]
                    || w2 < 0 || h2 < 1 || (long) w2 * h2 != expectedCount
                    || n < 0 || n > b.remaining())
                throw new IOException("Invalid freshwater numeric section");
            byte[] encoded = new byte[n]; b.get(encoded);
            sec[id] = NumericPlaneDecoder.decode(encoded, bitCount, transform, w2, h2);
        }
        if (b.hasRemaining()) throw new IOException("Trailing freshwater predictor bytes");
        // The base is a nearest-seed prediction from the window, or from the bitmap and sections 0
        // to 2, or zeros for the plain magic; the last four sections are residuals XORed on top.
        byte[] out = shared != null ? predict(shared.mask(), shared.seedVectors())
                : visual ? predict(halo, sec) : new byte[16_384 * 8];
        int offset = visual ? 3 : 0;
        // Each 8-byte cell is a big-endian int, two single bytes and a big-endian 16-bit value,
        // matching residual widths 32, 8, 8 and 16.
        for (int i = 0; i < 16_384; i++) {
            int q = i * 8;
            int value = readInt(out, q) ^ sec[offset][i];
            writeInt(out, q, value);
            out[q + 4] ^= (byte) sec[offset + 1][i];
            out[q + 5] ^= (byte) sec[offset + 2][i];
            int lake = ((out[q + 6] & 255) << 8) | (out[q + 7] & 255); lake ^= sec[offset + 3][i];
            out[q + 6] = (byte) (lake >>> 8); out[q + 7] = (byte) lake;
        }
        // The hash covers the final cells, so an error in the base, residuals or seeds is caught
        // here.
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256")
                .digest(out), hash)) throw new IOException("Freshwater canonical SHA mismatch");
        return out;
    }

    /**
     * Works on a 192×192 grid, the tile plus a 32-cell margin, where bit i (byte i/8, low bit
     * first) marks a seed numbered in row-major order. A non-seed cell takes its nearest seed's
     * values and minus the scaled distance; a seed cell keeps its own values and the scaled
     * distance to the nearest non-seed, capped at 127.
     */
    private static byte[] predict(byte[] occ, int[][] s) throws IOException {
        int r = 32, w = 128 + 2 * r, area = w * w;
        int[] d1 = new int[area], d2 = new int[area], seedAt = new int[area];
        Arrays.fill(seedAt, -1);
        int n = 0;
        for (int i = 0; i < area; i++) if ((occ[i >>> 3] & (1 << (i & 7))) != 0) seedAt[i] = n++;
        // s[0] holds one value per seed, so its length must equal the bitmap's set-bit count.
        if (n != s[0].length) throw new IOException("Freshwater seed count mismatch");
        // Per row, d1 gives the nearest seed column and d2 the nearest non-seed column, or -1 when
        // the row has none.
        nearestRows(seedAt, d1, true); nearestRows(seedAt, d2, false);
        byte[] out = new byte[128 * 128 * 8];
        for (int z = 0; z < 128; z++) for (int x = 0; x < 128; x++) {
            int hz = z + r, hx = x + r, center = hz * w + hx, seed = seedAt[center];
            // Starting at 1049 keeps any squared distance of 1049 or more from ever being chosen.
            int best = -1, bestD = QUARTERS.length;
            int[] rows = seed >= 0 ? d2 : d1;
            // With each row's nearest column precomputed, scanning rows outward finds the exact
            // Euclidean nearest; it stops once d² exceeds the best so far, and the 32-cell margin
            // keeps rows within 0..191.
            for (int d = 0; d <= r && d * d <= bestD; d++) {
                int z0 = hz - d, z1 = hz + d;
                // Only the rows d above and d below are scanned.
                for (int row = z0; row <= z1; row += d == 0 ? 1 : z1 - z0) {
                    int index = rows[row * w + hx];
                    if (index < 0) continue;
                    int dx = index - hx, q = dx * dx + d * d,
                            code = row * w + index;
                    // Ties go to the smaller row-major index.
                    if (q < bestD || (q == bestD && code < best)) { bestD = q; best = code; }
                }
            }
            // Example: nearest seed one column away gives bestD 1 and QUARTERS[1] = floorDiv(8 −
            // 3, 2) = 2, stored as −2; with no candidate q is 128.
            int q = best >= 0 && bestD < QUARTERS.length ? QUARTERS[bestD] : 128;
            // Non-seed cells with no seed nearer than scaled distance 128 stay all zero.
            if (seed < 0 && q >= 128) continue;
            int source = seed >= 0 ? seed : seedAt[best], p = (z * 128 + x) * 8;
            if (source < 0) throw new IOException("Invalid nearest freshwater seed");
            writeInt(out, p, s[0][source]);
            out[p + 4] = (byte) (seed >= 0 ? Math.min(q, 127) : -q);
            out[p + 5] = (byte) s[1][source];
            int lake = s[2][source]; out[p + 6] = (byte) (lake >>> 8); out[p + 7] = (byte) lake;
        }
        return out;
    }

    /**
     * Per row, a forward pass keeps the last marked column at or left of x; a backward pass swaps
     * in the nearest one at or right of x only when strictly closer, so ties go left; marked means
     * seed when land is true, non-seed otherwise.
     */
    private static void nearestRows(int[] seeds, int[] out, boolean land) {
        int r = 32, w = 128 + 2 * r;
        for (int z = 0; z < w; z++) {
            int last = -1;
            for (int x = 0; x < w; x++) {
                int i = z * w + x; if ((seeds[i] >= 0) == land) last = x; out[i] = last;
            }
            last = -1;
            for (int x = w - 1; x >= 0; x--) {
                int i = z * w + x; if ((seeds[i] >= 0) == land) last = x;
                int left = out[i]; if (last >= 0 && (left < 0 || last - x < x - left)) out[i] = last;
            }
        }
    }

    private static int exactQuarterDistance(int q) {
        // The integer loops correct the floating estimate to exactly floor(√(64q)); e.g. q = 2
        // gives v = 128, r = 11 and result 4.
        int v = q * 64, r = (int) StrictMath.sqrt(v);
        while ((long) (r + 1) * (r + 1) <= v) r++;
        while ((long) r * r > v) r--;
        return q == 0 ? 0 : Math.floorDiv(r - 3, 2);
    }

    private static int readInt(byte[] b, int p) {
        // Shifting the first byte by 24 drops its sign extension, so it needs no mask.
        return (b[p] << 24) | ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
    }
    private static void writeInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 24); b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8); b[p + 3] = (byte) v;
    }
    /**
     * Returns lowercase hex, the form every stored digest here is compared in.
     */
    private static String sha(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }
}
