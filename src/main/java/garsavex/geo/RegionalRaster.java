/*
 * Loads a tiled raster of per-cell values for one logical id. Its descriptor JSON must hash to the
 * digest listed in RegionalRasterCatalog, and its metadata must agree with the requested Kind and
 * source digest. The constructor only parses and checks the descriptor. Tiles are decoded lazily
 * when quad() needs them and are kept in a shared static cache. decode() checks each tile file's
 * SHA-256 and header, decompresses and rebuilds the values, then checks CRC32, raw SHA-256 and
 * value ranges. quad() returns the four corner cells as byte arrays with offsets, which the Quad
 * accessors read as big-endian shorts or floats.
 */
package garsavex.geo;

import com.github.luben.zstd.Zstd;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Loads, decodes, and bounds the registered tiled regional fields consumed by GarsaVex. */
final class RegionalRaster {
    /**
     * Tiles are 128 cells square, except along the right and bottom edges, where they hold only
     * the remaining cells.
     */
    private static final int TILE = 128;
    /**
     * Fixed tile-file header size: a four-byte magic, four one-byte codes, six ints (x, z, width,
     * height, fields, raw length) and a CRC32 int, so 8 + 24 + 4 = 36 bytes, read in that order by
     * decode().
     */
    private static final int HEADER = 36;

    /**
     * Each kind fixes the tile type code, values per cell, bytes per value, stored source-header
     * length and that header's leading magic. A MONTHLY cell is 34 × 2 = 68 bytes and an
     * ENVIRONMENT cell is 5 × 4 = 20 bytes.
     */
    enum Kind {
        MONTHLY(1, 34, 2, 56, 0x56434A31),
        ENVIRONMENT(2, 5, 4, 52, 0x56454531);

        final int code;
        final int fields;
        final int bytes;
        final int headerBytes;
        final int magic;

        Kind(int code, int fields, int bytes, int headerBytes, int magic) {
            this.code = code;
            this.fields = fields;
            this.bytes = bytes;
            this.headerBytes = headerBytes;
            this.magic = magic;
        }
    }

    /**
     * Reads a named entry of one dataset, given the most bytes the caller accepts; callers still
     * check the returned length or hash themselves.
     */
    @FunctionalInterface
    interface Resources {
        byte[] read(String entry, int maximum) throws IOException;
    }

    /**
     * Cache key. identity joins the logical id with the descriptor digest, so rasters built from
     * different descriptors never share cached tiles, even for the same x and z.
     */
    private record Key(String identity, int x, int z) {}

    /**
     * Decoded tile: its actual cell width, needed for row offsets in narrow edge tiles, and its
     * interleaved big-endian values.
     */
    private record Tile(int width, byte[] raw) {}

    /**
     * Per-tile entry from the descriptor index: size in cells, expected raw, transformed and file
     * byte counts, and the lowercase hex SHA-256 of the tile file and of its decoded raw bytes.
     */
    private record Descriptor(int width, int height, int rawLength, int transformedLength,
                              int encodedLength, String sha, String rawSha){}

    /**
     * Static, so every raster shares it; each tile is weighed by its raw byte length against a
     * budget of 64 × 1024 × 1024 = 67,108,864.
     */
    private static final ByteBudgetCache<Key, Tile> CACHE =
        new ByteBudgetCache<>(64L * 1024 * 1024, 4, tile -> tile.raw.length);

    private final String identity;
    private final Kind kind;
    private final int width;
    private final int height;
    /**
     * Descriptor format_version (1 to 3); only version 3 allows compression code 2 in tiles.
     */
    private final int format;
    private final byte[] originalHeader;
    private final Map<String, Descriptor> tiles;
    private final Resources resources;

    /**
     * Returns null when the id is absent from the catalog. Entries come from the classpath under
     * /garsavex/regional-fields/<id>/, or, when the garsavex.regionalFieldsRoot system property is
     * set, from <root>/<id>/ on disk.
     */
    static RegionalRaster registered(String logicalId, Kind kind, String expectedSourceSha) throws IOException {
        String expectedDescriptorSha = RegionalRasterCatalog.DESCRIPTORS.get(logicalId);
        if (expectedDescriptorSha == null) return null;
        String override = System.getProperty("garsavex.regionalFieldsRoot");
        Resources resources = (name, maximum) -> {
            try (InputStream stream = override == null
                ? RegionalRaster.class.getResourceAsStream("/garsavex/regional-fields/" + logicalId + "/" + name)
                : Files.newInputStream(Path.of(override, logicalId, name))) {
                if (stream == null) throw new IOException("Missing registered regional field " + logicalId + "/" + name);
                // Reading one byte past the limit lets an oversized entry be detected instead of
                // silently truncated to maximum bytes.
                byte[] data = stream.readNBytes(maximum + 1);
                if (data.length > maximum) throw new IOException("Oversized regional field " + name);
                return data;
            }
        };
        return new RegionalRaster(logicalId, kind, expectedSourceSha, expectedDescriptorSha, resources);
    }

    RegionalRaster(String logicalId, Kind kind, String expectedSourceSha, String expectedDescriptorSha,
                   Resources resources) throws IOException {
        this.identity = logicalId + "/" + expectedDescriptorSha;
        this.kind = kind;
        this.resources = resources;
        // The descriptor bytes are hashed before parsing, so only the exact catalogued descriptor
        // is ever interpreted.
        byte[] descriptorBytes = resources.read("descriptor.json", 1_000_000);
        if (!hash(descriptorBytes).equals(expectedDescriptorSha)) {
            throw new IOException("Regional descriptor identity mismatch: " + logicalId);
        }
        try {
            JsonObject descriptor = JsonParser.parseString(
                new String(descriptorBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            int version = integer(descriptor, "format_version");
            format = version;
            // Versions 2 and 3 also require the VPA1 container tag. Every other field must match
            // the requested id, lower-case kind name, source digest, tile size, field count, value
            // size and big-endian order. A missing key makes get() return null, and the resulting
            // NullPointerException is wrapped at the end of the constructor.
            if ((version != 1 && version != 2 && version != 3)
                || (version >= 2 && !descriptor.get("adaptive_container").getAsString().equals("VPA1"))
                || !descriptor.get("logical_dataset_id").getAsString().equals(logicalId)
                || !descriptor.get("kind").getAsString().equals(kind.name().toLowerCase(Locale.ROOT))
                || !descriptor.get("source_payload_sha256").getAsString().equals(expectedSourceSha)
                || integer(descriptor, "tile_size") != TILE
                || integer(descriptor, "fields") != kind.fields
                || integer(descriptor, "bytes_per_value") != kind.bytes
                || !descriptor.get("byte_order").getAsString().equals("big")) {
                throw new IOException("Regional field logical metadata mismatch: " + logicalId);
            }
            width = integer(descriptor, "width"); height = integer(descriptor, "height");
            // The long cast stops the product overflowing int before the 3,000,000-cell cap is
            // compared; for example, 2,000 × 1,500 is exactly the cap and passes.
            if (width < 2 || height < 2 || (long) width * height > 3_000_000L) {
                throw new IOException("Invalid regional dimensions");
            }
            // The stored source header must be exactly kind.headerBytes long (56 or 52) and must
            // match its own digest in the descriptor.
            originalHeader = HexFormat.of().parseHex(descriptor.get("source_header_hex").getAsString());
            if (originalHeader.length != kind.headerBytes
                || !hash(originalHeader).equals(descriptor.get("source_header_sha256").getAsString())) {
                throw new IOException("Invalid regional source header");
            }
            // Its leading ints must repeat the kind magic, width and height, and for MONTHLY also
            // the field count; short-circuiting means ENVIRONMENT headers are read for three ints
            // only.
            try (DataInputStream header = new DataInputStream(new ByteArrayInputStream(originalHeader))) {
                if (header.readInt() != kind.magic || header.readInt() != width || header.readInt() != height
                    || (kind == Kind.MONTHLY && header.readInt() != kind.fields)) {
                    throw new IOException("Regional source header mismatch");
                }
            }
            Map<String, Descriptor> parsed = new HashMap<>();
            JsonObject object = descriptor.getAsJsonObject("tiles");
            // Ceiling division; for example, width 300 gives (300 + 127) / 128 = 3 columns, the
            // last being 300 − 256 = 44 cells wide.
            int columns = (width + TILE - 1) / TILE, rows = (height + TILE - 1) / TILE;
            // The exact count, together with the lookup of every expected key below, means no
            // extra or missing tile entries are accepted.
            if (object.size() != columns * rows) throw new IOException("Incomplete regional tile index");
            for (int z = 0; z < rows; z++) {
                for (int x = 0; x < columns; x++) {
                    String key = x + "_" + z + ".vrr";
                    JsonObject tile = object.getAsJsonObject(key);
                    int tileWidth = Math.min(TILE, width - x * TILE), tileHeight = Math.min(TILE, height - z * TILE);
                    // A full MONTHLY tile is 128 × 128 × 34 × 2 = 1,114,112 raw bytes; an
                    // ENVIRONMENT one is 128 × 128 × 5 × 4 = 327,680.
                    int raw = tileWidth * tileHeight * kind.fields * kind.bytes;
                    int encoded = integer(tile, "file_bytes");
                    // An absent transformed_length defaults to the raw size, which decode() then
                    // demands for every transform except 3.
                    int transformed = tile.has("transformed_length")
                        ? integer(tile, "transformed_length") : raw;
                    String fileSha = tile.get("sha256").getAsString();
                    String rawSha = tile.get("raw_sha256").getAsString();
                    // The file must leave at least one payload byte after the 36-byte header and
                    // may exceed header plus raw by at most 4,096 bytes. Transformed size is
                    // capped at twice raw plus 4,096. Both hashes must be 64 lowercase hex
                    // characters, the form hash() produces.
                    if (integer(tile, "width") != tileWidth || integer(tile, "height") != tileHeight
                        || integer(tile, "raw_length") != raw || transformed < 1 || transformed > 2L * raw + 4096
                        || encoded < HEADER + 1 || encoded > HEADER + raw + 4096
                        || !fileSha.matches("[a-f0-9]{64}") || !rawSha.matches("[a-f0-9]{64}")) {
                        throw new IOException("Invalid regional tile descriptor: " + key);
                    }
                    parsed.put(key, new Descriptor(tileWidth, tileHeight, raw, transformed, encoded, fileSha, rawSha));
                }
            }
            // Immutable copy, so the index cannot change after construction.
            this.tiles = Map.copyOf(parsed);
        } catch (IOException exception) { throw exception; }
        catch (RuntimeException exception) { throw new IOException("Invalid regional descriptor " + logicalId, exception); }
    }

    /**
     * Returns a copy so callers cannot alter the stored header.
     */
    byte[] header() { return originalHeader.clone(); }

    static ByteBudgetCache.Stats cacheStats() { return CACHE.stats(); }

    /**
     * intValueExact throws ArithmeticException for fractional or out-of-int-range numbers, such as
     * 128.5, instead of truncating them.
     */
    private static int integer(JsonObject object, String key) {
        return object.get(key).getAsBigDecimal().intValueExact();
    }

    /**
     * Lowercase hex of the SHA-256 digest, the form every expected digest here is compared
     * against.
     */
    private static String hash(byte[] bytes) throws IOException {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException exception) { throw new IOException(exception); }
    }

    /**
     * decode() runs only when this key is not already cached.
     */
    private Tile tile(int x, int z) {
        return CACHE.get(new Key(identity, x, z), () -> decode(x, z));
    }

    /**
     * Checks run from the outside in: file length and SHA-256, header fields, transform and
     * compression rules, and decompression to the exact transformed length. Then come
     * reconstruction, CRC32 and raw SHA-256, and finally value ranges.
     */
    private Tile decode(int x, int z) throws IOException {
        String entry = x + "_" + z + ".vrr";
        Descriptor descriptor = tiles.get(entry);
        if (descriptor == null) throw new IOException("Out-of-bounds regional tile");
        // Asking for at most encodedLength bytes, plus the equality check, rejects both short and
        // long files.
        byte[] encoded = resources.read(entry, descriptor.encodedLength);
        if (encoded.length != descriptor.encodedLength || !hash(encoded).equals(descriptor.sha)) {
            throw new IOException("Regional tile identity mismatch: " + entry);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            int magic = in.readInt();
            int type = in.readUnsignedByte();
            int transform = in.readUnsignedByte();
            int compression = in.readUnsignedByte(); int reserved = in.readUnsignedByte();
            // Compression codes above 1 are rejected unless the descriptor is format 3. Transform
            // codes 0 to 3 are accepted. The header's coordinates and sizes must repeat those the
            // index holds for this entry.
            if (magic != 0x56525231 || type != kind.code || transform > 3
                || compression > (format >= 3 ? 2 : 1) || reserved != 0
                || in.readInt() != x || in.readInt() != z || in.readInt() != descriptor.width
                || in.readInt() != descriptor.height || in.readInt() != kind.fields
                || in.readInt() != descriptor.rawLength) {
                throw new IOException("Invalid regional tile header: " + entry);
            }
            // Stored as a signed int; widening it as unsigned lets it compare with
            // CRC32.getValue(), which is never negative.
            long expectedCrc = Integer.toUnsignedLong(in.readInt());
            // Transform 3 is only for MONTHLY data and never with uncompressed code 0; every other
            // transform must decompress to exactly the raw length.
            if ((transform == 3 && (kind != Kind.MONTHLY || compression == 0))
                || (transform != 3 && descriptor.transformedLength != descriptor.rawLength)) {
                throw new IOException("Invalid regional transformed-length policy");
            }
            // Everything after the 36-byte header is the compressed payload.
            byte[] compressed = in.readAllBytes();
            byte[] byteStream;
            if (compression == 2) {
                // Compression code 2 goes to HydrologyEntropy, code 1 is Zstd and code 0 is zlib
                // through inflate().
                byteStream = HydrologyEntropy.decode(compressed, 0, 1, descriptor.transformedLength);
            } else {
                byteStream = new byte[descriptor.transformedLength];
                if (compression == 1) {
                    // The frame's declared content size is checked against the expected length
                    // before decompressing, and the result must be neither an error code nor
                    // short.
                    long declared = Zstd.getFrameContentSize(compressed);
                    if (declared != byteStream.length) {
                        throw new IOException("Regional Zstd declared length mismatch");
                    }
                    long result = Zstd.decompressByteArray(byteStream, 0, byteStream.length, compressed, 0, compressed.length);
                    if (Zstd.isError(result) || result != byteStream.length) {
                        throw new IOException("Regional Zstd decode failed");
                    }
                } else inflate(compressed, byteStream);
            }
            // Transform 3 uses NumericFieldDecoder with the value width in bits (16 or 32);
            // transforms 0 to 2 go through restore().
            byte[] raw = transform == 3
                ? NumericFieldDecoder.decode(byteStream, descriptor.width, descriptor.height,
                    kind.fields, kind.bytes * 8, true)
                : restore(byteStream, descriptor.width, descriptor.height, kind.fields, kind.bytes, transform);
            // Both the CRC32 from the header and the descriptor's raw SHA-256 must match the
            // rebuilt bytes.
            CRC32 crc = new CRC32(); crc.update(raw);
            if (crc.getValue() != expectedCrc || !hash(raw).equals(descriptor.rawSha)) {
                throw new IOException("Regional decoded value identity mismatch: " + entry);
            }
            validate(raw, kind);
            return new Tile(descriptor.width, raw);
        }
    }

    /**
     * Inflates a zlib stream into output and requires it to fill output exactly and leave no
     * input. The loop stops when inflate produces nothing, so a truncated stream ends the loop and
     * fails the offset check instead of spinning forever.
     */
    static void inflate(byte[] compressed, byte[] output) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            int offset = 0;
            while (offset < output.length) {
                int produced = inflater.inflate(output, offset, output.length - offset);
                offset += produced;
                if (produced == 0) break;
            }
            // A further inflate into a one-byte buffer must yield nothing, which shows the stream
            // holds no more than output.length bytes.
            byte[] trailing = new byte[1];
            int extra = inflater.inflate(trailing);
            if (offset != output.length || extra != 0 || !inflater.finished()
                || inflater.getRemaining() != 0) {
                throw new IOException("Regional zlib length/trailing-data mismatch");
            }
        } catch (DataFormatException exception) {
            throw new IOException("Invalid regional zlib stream", exception);
        } finally { inflater.end(); }
    }

    /**
     * Rebuilds interleaved per-cell records from the transformed bytes. Transform 0 returns the
     * input array itself, transform 1 interleaves channel-planar bytes, and transform 2
     * interleaves and then undoes a horizontal delta.
     */
    static byte[] restore(byte[] raw, int width, int height, int fields, int bytes, int transform)
        throws IOException {
        if (transform < 0 || transform > 2) throw new IOException("Unknown regional transform");
        int stride = fields * bytes, pixels = width * height;
        byte[] byteStream = transform == 0 ? raw : new byte[raw.length];
        if (transform != 0) {
            // Channel-planar input is interleaved back into per-cell records.
            for (int channel = 0; channel < stride; channel++) {
                for (int pixel = 0; pixel < pixels; pixel++) {
                    // A channel here is a byte position within the cell record, so for ENVIRONMENT
                    // (stride 20) byte 5 of cell 3 moves from raw[5 × pixels + 3] to byteStream[3
                    // × 20 + 5 = 65].
                    byteStream[pixel * stride + channel] = raw[channel * pixels + pixel];
                }
            }
        }
        if (transform == 2) {
            // Undo the per-row horizontal delta (additive for 1/2-byte values, XOR for 4-byte values).
            for (int z = 0; z < height; z++) {
                for (int field = 0; field < fields; field++) {
                    // previous resets at the start of every row and field, so each row's first
                    // value is stored as is.
                    int previous = 0;
                    for (int x = 0; x < width; x++) {
                        int offset = ((z * width + x) * fields + field) * bytes;
                        int current = bytes == 1 ? byteStream[offset] & 0xFF
                            : bytes == 2 ? ((byteStream[offset] & 0xFF) << 8) | (byteStream[offset + 1] & 0xFF)
                            : intBits(byteStream, offset);
                        // Example for 2-byte values: stored 100, 5 and 65535 restore to 100, 105,
                        // then (105 + 65535) & 0xFFFF = 104.
                        int restored = bytes == 1 ? (current + previous) & 0xFF
                            : bytes == 2 ? (current + previous) & 0xFFFF : current ^ previous;
                        if (bytes == 1) byteStream[offset] = (byte) restored;
                        else if (bytes == 2) {
                            byteStream[offset] = (byte) (restored >>> 8);
                            byteStream[offset + 1] = (byte) restored;
                        } else {
                            byteStream[offset] = (byte) (restored >>> 24);
                            byteStream[offset + 1] = (byte) (restored >>> 16);
                            byteStream[offset + 2] = (byte) (restored >>> 8);
                            byteStream[offset + 3] = (byte) restored;
                        }
                        previous = restored;
                    }
                }
            }
        }
        return byteStream;
    }

    /**
     * Values are checked in storage order; since a MONTHLY cell holds 34 values, entry % 34 is the
     * field index. Fields 0 to 11 must lie in −9000..6500, fields 12 to 23 must be non-negative,
     * and fields 24 to 33 must lie in 0..10,000. ENVIRONMENT floats must be finite and within
     * 0..1.
     */
    private static void validate(byte[] raw, Kind kind) throws IOException {
        for (int offset = 0, entry = 0; offset < raw.length; offset += kind.bytes, entry++) {
            if (kind == Kind.MONTHLY) {
                short value = shortBits(raw, offset); int field = entry % 34;
                if ((field < 12 && (value < -9000 || value > 6500)) || (field >= 12 && value < 0)
                    || (field >= 24 && value > 10_000)) throw new IOException("Invalid regional monthly value");
            } else {
                float value = Float.intBitsToFloat(intBits(raw, offset));
                if (!Float.isFinite(value) || value < 0f || value > 1f) {
                    throw new IOException("Invalid regional environment value");
                }
            }
        }
    }

    /**
     * Big-endian signed 16-bit value at offset.
     */
    private static short shortBits(byte[] value, int offset) {
        return (short) (((value[offset] & 0xFF) << 8) | (value[offset + 1] & 0xFF));
    }

    /**
     * Big-endian 32-bit value at offset.
     */
    private static int intBits(byte[] value, int offset) {
        return ((value[offset] & 0xFF) << 24) | ((value[offset + 1] & 0xFF) << 16)
            | ((value[offset + 2] & 0xFF) << 8) | (value[offset + 3] & 0xFF);
    }

    /**
     * Fetches the tiles holding corners (x0, z0), (x1, z0), (x0, z1) and (x1, z1) and returns each
     * corner's byte offset; the corners need not be ordered. A tile already fetched for another
     * corner is reused, so at most four cache lookups happen.
     */
    Quad quad(int x0, int z0, int x1, int z1) {
        if (x0 < 0 || x0 >= width || x1 < 0 || x1 >= width
            || z0 < 0 || z0 >= height || z1 < 0 || z1 >= height) {
            throw new IllegalArgumentException("Regional sample outside raster");
        }
        int tx0 = x0 / TILE, tz0 = z0 / TILE, tx1 = x1 / TILE, tz1 = z1 / TILE;
        Tile t00 = tile(tx0, tz0), t10 = tx1 == tx0 ? t00 : tile(tx1, tz0);
        Tile t01 = tz1 == tz0 ? t00 : tile(tx0, tz1);
        Tile t11 = tz1 == tz0 ? t10 : (tx1 == tx0 ? t01 : tile(tx1, tz1));
        int stride = kind.fields * kind.bytes;
        // Rows use each tile's own width because edge tiles can be narrower. For example, MONTHLY
        // x0 = 130, z0 = 5 falls in tile 1, at offset (5 × 128 + 2) × 68 = 43,656 when that tile
        // is 128 wide.
        return new Quad(t00.raw, t10.raw, t01.raw, t11.raw,
            ((z0 % TILE) * t00.width + x0 % TILE) * stride,
            ((z0 % TILE) * t10.width + x1 % TILE) * stride,
            ((z1 % TILE) * t01.width + x0 % TILE) * stride,
            ((z1 % TILE) * t11.width + x1 % TILE) * stride);
    }

    /**
     * a, b, c and d hold corners (x0, z0), (x1, z0), (x0, z1) and (x1, z1), with start offsets ap
     * to dp. Field indexes step 2 bytes for shorts and 4 for floats, so the short readers suit
     * MONTHLY and the float readers ENVIRONMENT data.
     */
    record Quad(byte[] a, byte[] b, byte[] c, byte[] d,
                int ap, int bp, int cp, int dp) {
        short aShort(int field) { return shortBits(a, ap + field * 2); }
        short bShort(int field) { return shortBits(b, bp + field * 2); }
        short cShort(int field) { return shortBits(c, cp + field * 2); }
        short dShort(int field) { return shortBits(d, dp + field * 2); }
        float aFloat(int field) { return Float.intBitsToFloat(intBits(a, ap + field * 4)); }
        float bFloat(int field) { return Float.intBitsToFloat(intBits(b, bp + field * 4)); }
        float cFloat(int field) { return Float.intBitsToFloat(intBits(c, cp + field * 4)); }
        float dFloat(int field) { return Float.intBitsToFloat(intBits(d, dp + field * 4)); }
    }
}
