/*
 * Reads a registered package of coast seed files for one dataset and rebuilds each tile's land
 * mask and signed distance grid. The constructor checks descriptor.json against a SHA-256 from the
 * catalog, cross-checks it with the dataset metadata and keeps each tile's expected file length
 * and hashes. load reads one tile file, checks its length and hash, runs decode, then checks the
 * hash of the rebuilt bytes. decode either expands a zstd predictor payload or inflates a
 * row-delta literal copy, and both paths end in the same CRC and mask/distance sign checks.
 */
package garsavex.geo;

import com.github.luben.zstd.Zstd;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Packaged coast seed transport.  Each physical file is required to match the
 * registered descriptor byte length and SHA, and every reconstructed tile must
 * match the registered raw SHA and pass the structural mask/distance checks.
 */
final class GeoSeedTransport {
    /**
     * Expected identity of one tile file: SHA-256 of the stored file, SHA-256 of the rebuilt
     * canonical bytes, and the exact stored length.
     */
    private record Entry(String sha, String rawSha, int bytes) {}
    private final GeoTileLoader.Input input;
    private final Map<String, Entry> entries;
    private final int size;

    /**
     * Returns null, so no seed transport is used, when the system property
     * garsavex.originalGeographicTransport is true or the catalog has no descriptor hash for this
     * dataset id.
     */
    static GeoSeedTransport registered(EarthGeoData.Metadata metadata) throws IOException {
        if (Boolean.getBoolean("garsavex.originalGeographicTransport")) return null;
        String expected = GeoSeedCatalog.DESCRIPTORS.get(metadata.dataset_id());
        if (expected == null) return null;
        String override = System.getProperty("garsavex.geoSeedRoot");
        // Files resolve under the dataset id, from the classpath unless garsavex.geoSeedRoot names
        // a directory. A missing classpath resource yields null, which the callers below turn into
        // an IOException.
        GeoTileLoader.Input in = name -> override == null
                ? GeoSeedTransport.class.getResourceAsStream("/garsavex/geo-seed/" + metadata.dataset_id() + "/" + name)
                : Files.newInputStream(Path.of(override, metadata.dataset_id(), name));
        return new GeoSeedTransport(in, metadata, expected, false);
    }

    /**
     * With synchronizing set, the descriptor need not be complete or cover every metadata tile,
     * but each listed tile must still match its metadata hash; JSON shape errors arrive as
     * RuntimeException and are rethrown as IOException.
     */
    GeoSeedTransport(GeoTileLoader.Input input, EarthGeoData.Metadata metadata,
            String descriptorSha, boolean synchronizing) throws IOException {
        this.input = input;
        size = metadata.tile_size();
        try {
            try (InputStream raw = input.open("descriptor.json")) {
                if (raw == null) throw new IOException("Missing registered coast seed descriptor");
                // Reading one byte past the 8,000,000 limit lets an oversized descriptor be
                // rejected without reading all of it.
                byte[] bytes = raw.readNBytes(8_000_001);
                if (bytes.length > 8_000_000 || !sha(bytes).equals(descriptorSha)) {
                    throw new IOException("Coast seed descriptor SHA/length mismatch");
                }
                JsonObject d = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only descriptor format 1, metadata format 2 and 1024-cell tiles are accepted,
                // and descriptor and metadata must agree on tile size.
                if (integer(d, "format_version") != 1
                        || !metadata.dataset_id().equals(d.get("logical_dataset_id").getAsString())
                        || integer(d, "tile_size") != size
                        || metadata.format_version() != 2
                        || size != 1024
                        || !synchronizing && !d.get("complete").getAsBoolean()) {
                    throw new IOException("Coast seed descriptor identity/version mismatch");
                }
                JsonObject descriptorTiles = d.getAsJsonObject("tiles");
                Map<String, String> originalHashes = new HashMap<>();
                // Tiles marked land or ocean need no seed; for every other tile the status string
                // is kept and must equal the entry's original_sha256 below.
                metadata.tiles().forEach((name, status) -> {
                    if (status.equals("land") || status.equals("ocean")) return;
                    originalHashes.put(name, status);
                });
                if (!synchronizing && !descriptorTiles.keySet().equals(originalHashes.keySet())) {
                    throw new IOException("Coast seed original coverage mismatch");
                }
                Map<String, Entry> parsed = new HashMap<>();
                for (Map.Entry<String, JsonElement> item : descriptorTiles.entrySet()) {
                    String name = item.getKey();
                    JsonObject entry = item.getValue().getAsJsonObject();
                    String originalSha = entry.get("original_sha256").getAsString();
                    String sha = entry.get("sha256").getAsString();
                    String rawSha = entry.get("raw_sha256").getAsString();
                    int fileBytes = integer(entry, "file_bytes");
                    // The name must look like tx_tz.egt, e.g. -3_12.egt, and hashes must be 64
                    // lowercase hex digits as sha produces; the length range is the one decode
                    // accepts.
                    if (!name.matches("-?[0-9]+_-?[0-9]+\\.egt")
                            || !Objects.equals(originalHashes.get(name), originalSha)
                            || !sha.matches("[a-f0-9]{64}") || !rawSha.matches("[a-f0-9]{64}")
                            || fileBytes < 28 || fileBytes > 2_500_000) {
                        throw new IOException("Invalid coast seed identity entry: " + name);
                    }
                    parsed.put(name, new Entry(sha, rawSha, fileBytes));
                }
                entries = Map.copyOf(parsed);
            }
        } catch (IOException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IOException("Malformed coast seed descriptor", error);
        }
    }

    /**
     * Load one registered seed tile, verifying both its physical file identity
     * and the identity of the reconstructed tile bytes.
     */
    GeoTile load(int tx, int tz) throws IOException {
        // Entries are keyed by the .egt name, while the bytes are read from the matching .egs
        // file.
        String name = tx + "_" + tz + ".egt";
        Entry entry = entries.get(name);
        if (entry == null) throw new IOException("Missing registered coast seed tile: " + name);
        try (InputStream in = input.open(tx + "_" + tz + ".egs")) {
            if (in == null) throw new IOException("Missing coast seed tile file: " + name);
            // Reading at most one byte beyond the registered length lets a longer file fail the
            // length check.
            byte[] bytes = in.readNBytes(entry.bytes + 1);
            if (bytes.length != entry.bytes || !sha(bytes).equals(entry.sha)) {
                throw new IOException("Coast seed physical SHA/length mismatch");
            }
            byte[] canonical = decode(bytes, tx, tz, size);
            if (!sha(canonical).equals(entry.rawSha)) {
                throw new IOException("Coast seed reconstructed SHA mismatch");
            }
            return GeoTile.takeDecoded(size, canonical);
        }
    }

    /**
     * Decode and reconstruct one canonical seed file.  The caller supplies the
     * expected tile coordinate, which the file header must match.
     */
    static byte[] decode(byte[] bytes, int tx, int tz, int size) throws IOException {
        try {
            if ((size != 256 && size != 1024)
                    || bytes.length < 28 || bytes.length > 2_500_000) {
                throw new IOException("Invalid coast seed file shape/length");
            }
            ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            // Big-endian 28-byte header: magic int, tx, tz, unsigned short size, mode byte, zero
            // reserved byte, canonical length, CRC32, payload length.
            if (in.getInt() != 0x56475331 || in.getInt() != tx || in.getInt() != tz
                    || (in.getShort() & 0xffff) != size) {
                throw new IOException("Invalid coast seed file coordinate/shape/version");
            }
            int mode = in.get() & 0xff;
            int reserved = in.get() & 0xff;
            int expected = size * size;
            // One mask bit per cell rounded up to whole bytes, then two bytes per cell: size 1024
            // gives 131,072 + 2,097,152 = 2,228,224 bytes.
            int canonicalLength = (expected + 7) / 8 + expected * 2;
            if (reserved != 0 || in.getInt() != canonicalLength) {
                throw new IOException("Invalid coast seed canonical length");
            }
            long expectedCrc = Integer.toUnsignedLong(in.getInt());
            int payloadLength = in.getInt();
            if (payloadLength < 24 || payloadLength > 8_000_000) {
                throw new IOException("Invalid coast seed transformed length");
            }
            byte[] container = Arrays.copyOfRange(bytes, 28, bytes.length);
            byte[] canonical = switch (mode) {
                case 0 -> {
                    // Mode 0: a zstd frame that must expand to exactly payloadLength bytes of
                    // predictor data.
                    byte[] payload = Zstd.decompress(container, payloadLength);
                    if (payload.length != payloadLength) throw new IOException("Coast seed decompression length mismatch");
                    yield decodePayload(payload, tx, tz, size);
                }
                case 1 -> {
                    // Mode 1: the container itself is the literal stream, so payloadLength must
                    // equal its length.
                    if (payloadLength != container.length) {
                        throw new IOException("Literal coast fallback length mismatch");
                    }
                    yield decodeLiteral(container, tx, tz, size, canonicalLength);
                }
                default -> throw new IOException("Unknown coast seed mode");
            };
            CRC32 crc = new CRC32();
            crc.update(canonical);
            if (canonical.length != canonicalLength || crc.getValue() != expectedCrc) {
                throw new IOException("Coast seed canonical CRC mismatch");
            }
            int maskBytes = (expected + 7) / 8;
            // Distances are signed big-endian shorts; mask bits are read least-significant first,
            // so cell 10 is bit 2 of byte 1.
            for (int i = 0; i < expected; i++) {
                short d = (short) (((canonical[maskBytes + i * 2] & 0xff) << 8)
                        | (canonical[maskBytes + i * 2 + 1] & 0xff));
                boolean mask = (canonical[i >>> 3] & (1 << (i & 7))) != 0;
                // Zero distance is rejected, and the distance must be positive exactly where the
                // land bit is set.
                if (d == 0 || (d > 0) != mask) throw new IOException("Coast seed mask/distance inconsistency");
            }
            return canonical;
        } catch (IOException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IOException("Invalid coast seed encoding", error);
        }
    }

    /**
     * Copies the mask, gives each land cell its clipped distance to the nearest ocean seed and
     * each ocean cell its distance to the nearest land seed, then corrects listed cells with
     * residuals.
     */
    static byte[] decodePayload(byte[] payload, int tx,
            int tz, int size) throws IOException {
        // 45 bytes is the fixed header: three ints, four unsigned shorts, the policy byte and six
        // section-length ints.
        if (payload.length < 45) throw new IOException("Truncated coast seed predictor");
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        if (in.getInt() != 0x47534431 || in.getInt() != tx || in.getInt() != tz
                || (in.getShort() & 0xffff) != size || (in.getShort() & 0xffff) != size) {
            throw new IOException("Invalid coast predictor identity");
        }
        int halo = in.getShort() & 0xffff;
        int cap = in.getShort() & 0xffff;
        int policy = in.get() & 0xff;
        int expected = size * size;
        int maskBytes = (expected + 7) / 8;
        if ((size != 256 && size != 1024) || cap < 1 || cap > 2048
                || halo != cap + 2 || policy != 0) {
            throw new IOException("Unsupported coast seed policy/halo");
        }
        int oceanSeedCount = in.getInt();
        int oceanSeedBytes = in.getInt();
        int landSeedCount = in.getInt();
        int landSeedBytes = in.getInt();
        int residualCount = in.getInt();
        int residualBytes = in.getInt();
        // The sections must fill the rest exactly: mask bytes, three varint sections, then two
        // bytes per residual; long arithmetic keeps the sum from overflowing.
        if (oceanSeedCount < 0 || landSeedCount < 0 || (long) oceanSeedCount + landSeedCount > expected
                || residualCount < 0 || residualCount > expected
                || oceanSeedBytes < 0 || landSeedBytes < 0 || residualBytes < 0
                || (long) maskBytes + oceanSeedBytes + landSeedBytes + residualBytes + residualCount * 2L != in.remaining()) {
            throw new IOException("Invalid coast seed section lengths");
        }
        byte[] out = new byte[maskBytes + expected * 2];
        // The mask must be in out before distances runs, because it decides which cells each pass
        // writes.
        in.get(out, 0, maskBytes);
        // Seeds index the extended full*full grid as row = index / full, column = index % full;
        // tile cell (x, z) sits at (x + halo, z + halo).
        int full = size + 2 * halo;
        int[] ocean = varints(
                in, oceanSeedBytes, oceanSeedCount, full * full);
        int[] land = varints(
                in, landSeedBytes, landSeedCount, full * full);
        int[] residuals = varints(
                in, residualBytes, residualCount, expected);
        // One cost per seed row and tile column, sized for the larger seed set and reused by both
        // passes.
        int[] costScratch = new int[Math.max(
                distinctRows(ocean, full), distinctRows(land, full)) * size];
        // Ocean seeds feed the land-class pass and land seeds the ocean-class pass; each writes
        // only its own class, so together they cover every cell.
        distances(out, ocean, size, halo, cap, true, costScratch);
        distances(out, land, size, halo, cap, false, costScratch);
        for (int index : residuals) {
            int p = maskBytes + index * 2;
            int prediction = ((out[p] & 0xff) << 8) | (out[p + 1] & 0xff);
            // Residuals are 16-bit additions that wrap, e.g. prediction 0xFFF0 plus 0x0020 stores
            // 0x0010; their values follow the varint sections in index order.
            int value = prediction + (in.getShort() & 0xffff);
            out[p] = (byte) (value >>> 8);
            out[p + 1] = (byte) value;
        }
        return out;
    }

    /**
     * Reads count varints from exactly bytes bytes, seven bits per byte, low group first, high bit
     * meaning more follows; the first value is absolute and later ones add to a running total that
     * must stay below exclusiveLimit. Example: 05, 83 01 gives 5, then 5 + 131 = 136.
     */
    private static int[] varints(ByteBuffer in, int bytes, int
            count, int exclusiveLimit) throws IOException {
        if (bytes > in.remaining() || bytes > count * 5L || count == 0 && bytes != 0) {
            throw new IOException("Invalid coast seed varint length");
        }
        int end = in.position() + bytes;
        int[] values = new int[count];
        long total = 0;
        for (int i = 0; i < count; i++) {
            long value = 0; int shift = 0;
            boolean complete = false;
            while (in.position() < end && shift <= 28) {
                int b = in.get() & 0xff;
                value |= ((long) b & 0x7f) << shift;
                shift += 7;
                if ((b & 0x80) == 0) {
                    total += value;
                    // Deltas after the first element must be strictly positive, so indices strictly increase.
                    if (total >= exclusiveLimit || (i > 0 && value == 0)) {
                        throw new IOException("Invalid coast seed index order/bounds");
                    }
                    values[i] = (int) total;
                    complete = true;
                    break;
                }
            }
            if (!complete) throw new IOException("Truncated coast seed varint");
        }
        if (in.position() != end) throw new IOException("Trailing coast seed varints");
        return values;
    }

    private static int distinctRows(int[] seeds, int full) {
        int rows = 0;
        int previous = -1;
        for (int seed : seeds) {
            int row = seed / full;
            if (row != previous) { previous = row; rows++; }
        }
        return rows;
    }

    /**
     * Separable squared-distance transform from the seeds over the extended
     * (halo) domain, clipped to the cap, written for the cells of one mask class.
     */
    private static void distances(byte[] out, int[] seeds,
            int size, int halo, int cap, boolean landClass, int[] cost) {
        int full = size + 2 * halo;
        int maskBytes = (size * size + 7) / 8;
        int capSquared = cap * cap;
        int rows = 0;
        int previousZ = -1;
        for (int seed : seeds) {
            int row = seed / full;
            if (row != previousZ) { previousZ = row; rows++; }
        }
        int[] zs = new int[rows];
        int[] starts = new int[rows + 1];
        previousZ = -1;
        int row = -1;
        for (int i = 0; i < seeds.length; i++) {
            int currentZ = seeds[i] / full;
            if (currentZ != previousZ) { previousZ = currentZ; zs[++row] = currentZ; starts[row] = i; }
        }
        starts[rows] = seeds.length;
        // Per seed row and tile column, the squared horizontal distance to the nearest seed in
        // that row, clipped to cap squared; row seeds are sorted by column and gx only grows, so
        // nearest never moves back.
        for (int r = 0; r < rows; r++) {
            int begin = starts[r], end = starts[r + 1], nearest = begin;
            for (int x = 0; x < size; x++) {
                int gx = x + halo;
                while (nearest + 1 < end && Math.abs(seeds[nearest + 1] % full - gx)
                        < Math.abs(seeds[nearest] % full - gx)) nearest++;
                int dx = seeds[nearest] % full - gx;
                cost[r * size + x] = Math.min(capSquared, dx * dx);
            }
        }
        int[] envelope = new int[rows];
        double[] threshold = new double[rows + 1];
        for (int x = 0; x < size; x++) {
            // Lower envelope of the per-row parabolas for this column.
            int head = -1;
            for (int r = 0; r < rows; r++) {
                int f = cost[r * size + x];
                // Rows already at the cap are left out; a column with no remaining row gives cap
                // squared for all its cells.
                if (f >= capSquared) continue;
                double intersection;
                while (true) {
                    if (head < 0) { intersection = Double.NEGATIVE_INFINITY; break; }
                    int q = envelope[head];
                    // Height where f + (z - zs[r])^2 meets cost_q + (z - zs[q])^2; zs increase, so
                    // the denominator is positive, and members whose range starts at or after it
                    // are dropped.
                    intersection = ((long) f + (long) zs[r] * zs[r] - cost[q * size + x]
                            - (long) zs[q] * zs[q]) / (2.0 * (zs[r] - zs[q]));
                    if (intersection > threshold[head]) break;
                    head--;
                }
                envelope[++head] = r;
                threshold[head] = intersection;
                threshold[head + 1] = Double.POSITIVE_INFINITY;
            }
            // active only advances as z grows, picking the envelope parabola lowest at gz.
            for (int z = 0, active = 0; z < size; z++) {
                int index = z * size + x;
                boolean match = (out[index >>> 3] & (1 << (index & 7))) != 0 == landClass;
                if (!match) continue;
                int gz = z + halo, best = capSquared;
                if (head >= 0) {
                    while (active < head && threshold[active + 1] < gz) active++;
                    int q = envelope[active];
                    int dz = gz - zs[q];
                    best = Math.min(capSquared, cost[q * size + x] + dz * dz);
                }
                // magnitude becomes the exact floor of 16 * sqrt(best), the two loops correcting
                // any sqrt rounding; with cap 2048, target reaches 2^30 and still fits an int.
                int target = best * 256;
                int magnitude = (int) StrictMath.sqrt(target);
                while ((long) (magnitude + 1) * (magnitude + 1) <= target) magnitude++;
                while ((long) magnitude * magnitude > target) magnitude--;
                // Example: best 1 gives target 256, magnitude 16 and value floorDiv(9, 2) = 4,
                // read as 0.5 in eighths; ocean cells store the negation.
                int value = Math.floorDiv(magnitude - 7, 2);
                if (!landClass) value = -value;
                out[maskBytes + index * 2] = (byte) (value >>> 8);
                out[maskBytes + index * 2 + 1] = (byte) value;
            }
        }
    }

    /**
     * Literal form: the canonical bytes zlib-compressed, with each row's distances stored as
     * 16-bit differences from the previous cell of that row.
     */
    private static byte[] decodeLiteral(byte[] bytes, int tx,
            int tz, int size, int canonicalLength) throws IOException {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        // Header is two magic ints, version 1, size, tx, tz and canonical length; the int after
        // them is read only to step past it, reaching byte 28.
        if (data.readInt() != 0x45475031 || data.readInt() != 0x45475431 || data.readUnsignedShort()
                != 1 || data.readUnsignedShort() != size || data.readInt() != tx
                || data.readInt() != tz || data.readInt() != canonicalLength) {
            throw new IOException("Invalid exact coast fallback header");
        }
        data.readInt();
        byte[] out = new byte[canonicalLength];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes, 28, bytes.length - 28);
            int written = 0;
            while (written < canonicalLength && !inflater.finished()) {
                int produced = inflater.inflate(out, written, canonicalLength - written);
                // No output before the buffer is full means the stream stalled or ran out of
                // input, so the loop cannot spin.
                if (produced == 0) throw new IOException("Truncated/stalled exact coast fallback");
                written += produced;
            }
            byte[] extra = new byte[1];
            // The stream must end at exactly canonicalLength bytes with no input left; a one-byte
            // probe catches any extra output.
            if (written != canonicalLength || (!inflater.finished() && inflater.inflate(extra) != 0)
                    || !inflater.finished() || inflater.getRemaining() != 0) {
                throw new IOException("Invalid/trailing exact coast fallback data");
            }
        } catch (DataFormatException error) {
            throw new IOException("Invalid exact coast fallback compression", error);
        } finally {
            inflater.end();
        }
        // Undoes the row deltas in place with wraparound: stored 0x0005 then 0xFFFE give 5 then 3.
        // Mask bytes stay as inflated.
        for (int z = 0; z < size; z++) {
            int prior = 0;
            for (int x = 0; x < size; x++) {
                int index = (size * size + 7) / 8 + (z * size + x) * 2;
                prior = (prior + ((out[index] & 0xff) << 8) + (out[index + 1] & 0xff)) & 0xffff;
                out[index] = (byte) (prior >>> 8);
                out[index + 1] = (byte) prior;
            }
        }
        return out;
    }

    /**
     * Fractional or out-of-range numbers throw ArithmeticException, which the constructor reports
     * as a malformed descriptor.
     */
    private static int integer(JsonObject object, String name) {
        return object.get(name).getAsBigDecimal().intValueExact();
    }

    /**
     * Lowercase hex SHA-256, the form the descriptor hashes are compared in.
     */
    private static String sha(byte[] bytes) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }
}
