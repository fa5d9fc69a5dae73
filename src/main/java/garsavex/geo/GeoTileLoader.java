/*
 * Loads one terrain tile by its tile coordinates and checks it against the SHA-256 that the
 * dataset metadata lists for it. In format version 2, tiles marked "land" or "ocean" come back as
 * constant tiles with no I/O. Otherwise a registered seed or regional transport serves the tile if
 * one exists. If not, a packed .egp file is tried when the dataset id has a packed manifest,
 * falling back to the plain .egt file. Packed tiles are matched through transport.json,
 * delta-decoded back to raw values and hashed again. Both forms must then pass header,
 * inflated-length, CRC32 and mask/distance checks.
 */
package garsavex.geo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

/**
 * Authenticated, bounded loader for integer-scaled geographic terrain tiles.
 */
public final class GeoTileLoader {
    private final Input input;
    private final EarthGeoData.Metadata metadata;
    private final boolean registeredClasspath;
    /**
     * Parsed transport.json, set at most once under the instance lock by transport(); a failed
     * attempt leaves it null so the next call retries.
     */
    private volatile JsonObject transport;
    private volatile GeoSeedTransport seedTransport;
    private volatile GeoRegionalTransport regionalTransport;
    /**
     * Written after seedTransport and regionalTransport, so a thread that reads it as true also
     * sees both of those fields set.
     */
    private volatile boolean seedChecked;

    /**
     * Opens a path relative to the dataset root; a null stream is treated as a missing file.
     */
    public interface Input { InputStream open(String relativePath) throws IOException; }

    /**
     * Public instances are never classpath-registered, so seed and regional transports and
     * validateTransport are skipped for them.
     */
    public GeoTileLoader(Input input, EarthGeoData.Metadata metadata) { this(input, metadata, false); }
    GeoTileLoader(Input input, EarthGeoData.Metadata metadata, boolean registeredClasspath) {
        this.input = input; this.metadata = metadata; this.registeredClasspath = registeredClasspath;
    }
    /**
     * Runs only for classpath-registered datasets, unless the garsavex.originalGeographicTransport
     * property is set. When no seed or regional transport exists and the dataset has a packed
     * manifest, this loads and verifies transport.json now, so a bad manifest fails before the
     * first tile load.
     */
    void validateTransport() throws Exception {
        if (!registeredClasspath || Boolean.getBoolean("garsavex.originalGeographicTransport")) return;
        // Calling seedTransport() first also fills regionalTransport, which the next check reads.
        GeoSeedTransport seed = seedTransport();
        if (seed == null && regionalTransport == null
            && GeoPackedIdentities.MANIFESTS.containsKey(metadata.dataset_id())) transport();
    }

    public GeoTile load(int tx, int tz) {
        String name = tx + "_" + tz + ".egt";
        String expected = metadata.tiles().get(name);
        if (expected == null) throw new IllegalStateException("Missing geographic tile in manifest: " + name);
        if (metadata.format_version() == 2 && (expected.equals("land") || expected.equals("ocean"))) {
            // Example: scale_meters_per_block 100 gives ceil(2560) - 0.5 = 2559.5 as the constant
            // value.
            return GeoTile.constant(metadata.tile_size(), expected.equals("land"),
                Math.ceil(256000.0D / metadata.scale_meters_per_block()) - 0.5D);
        }
        try {
            GeoSeedTransport seed = seedTransport();
            if (seed != null) return seed.load(tx, tz);
            GeoRegionalTransport regional = regionalTransport;
            if (regional != null) return regional.load(tx, tz);
            boolean packed = false; InputStream raw = null;
            // A missing .egp, whether thrown or returned as null, leaves raw null so the plain
            // .egt name is opened instead.
            if (GeoPackedIdentities.MANIFESTS.containsKey(metadata.dataset_id())) {
                try { raw = input.open(name.replace(".egt", ".egp")); packed = raw != null; }
                catch (NoSuchFileException | FileNotFoundException ignored) { }
            }
            if (raw == null) raw = input.open(name);
            try (InputStream file = raw) {
                if (file == null) throw new IOException("Missing tile " + name);
                // Reads up to the 2,000,000-byte limit, then one extra read must hit end of
                // stream, so oversized files are rejected rather than truncated.
                byte[] bytes = file.readNBytes(2_000_000);
                if (file.read() != -1) throw new IOException("Tile exceeds format size limit");
                String hash = hash(bytes); String raw_hash = null;
                if (packed) {
                    // The manifest entry must carry the same original hash as the metadata, and
                    // its packed hash must match the bytes read; raw_sha256 is kept to check the
                    // decoded payload.
                    JsonObject entry = transport().getAsJsonObject("tiles").getAsJsonObject(name);
                    if (entry == null || !expected.equals(entry.get("original_sha256").getAsString())
                            || !hash.equals(entry.get("packed_sha256").getAsString()))
                        throw new IOException("Packed SHA-256 mismatch: " + name);
                    raw_hash = entry.get("raw_sha256").getAsString();
                } else if (!expected.equals(hash)) throw new IOException("SHA-256 mismatch: " + name);
                var in = new DataInputStream(new ByteArrayInputStream(bytes));
                // Packed files carry one extra 4-byte magic before the ordinary tile header.
                if (packed && in.readInt() != 0x45475031) throw new IOException("Invalid packed magic");
                // Header coordinates must equal the requested tx and tz, so a valid tile stored
                // under another tile's name is rejected.
                if (in.readInt() != 0x45475431 || in.readUnsignedShort() != 1 || in.readUnsignedShort() != metadata.tile_size()
                        || in.readInt() != tx || in.readInt() != tz) throw new IOException("Invalid tile header: " + name);
                // The payload is a land bitmask (one bit per pixel, rounded up to whole bytes)
                // followed by 2 bytes per pixel; tile_size 256 gives 8192 + 131072 = 139264 bytes.
                int pixels = metadata.tile_size() * metadata.tile_size(), maskLength = (pixels + 7) / 8;
                if (in.readInt() != maskLength + pixels * 2) throw new IOException("Invalid tile payload length");
                long crc32 = Integer.toUnsignedLong(in.readInt());
                var inflater = new InflaterInputStream(in);
                // Exactly the expected length must inflate, with nothing left after it.
                byte[] uncompressed = inflater.readNBytes(maskLength + pixels * 2);
                if (uncompressed.length != maskLength + pixels * 2 || inflater.read() != -1)
                    throw new IOException("Invalid uncompressed length");
                // Packed rows store big-endian 16-bit deltas, with each row restarting from 0;
                // summing modulo 65536 turns deltas 5, 3, 0xFFFE into values 5, 8, 6.
                if (packed) for (int z = 0; z < metadata.tile_size(); ++z) { int prior = 0; for (int x = 0; x < metadata.tile_size(); ++x) {
                    int position = maskLength + 2 * (z * metadata.tile_size() + x);
                    int delta = ((uncompressed[position] & 0xff) << 8) | (uncompressed[position + 1] & 0xff);
                    int value = (prior + delta) & 0xffff; uncompressed[position] = (byte)(value >>> 8);
                    uncompressed[position + 1] = (byte)value; prior = value;
                } }
                if (packed && !hash(uncompressed).equals(raw_hash)) throw new IOException("Reconstructed geographic payload SHA-256 mismatch");
                // The CRC covers the raw payload, which for packed tiles is the reconstructed one.
                var crc = new CRC32(); crc.update(uncompressed); if (crc.getValue() != crc32)
                    throw new IOException("CRC mismatch: " + name);
                for (int i = 0; i < pixels; ++i) {
                    // Distances are signed 16-bit; mask bit i sits in byte i/8 at bit i%8, so
                    // pixel 10 is bit 2 of byte 1.
                    short distance = (short)(((uncompressed[maskLength + 2 * i] & 0xff) << 8)
                        | (uncompressed[maskLength + 2 * i + 1] & 0xff));
                    boolean land = (uncompressed[i >>> 3] & (1 << (i & 7))) != 0;
                    // Zero distance is invalid, a positive value must be land and a negative value
                    // must be water.
                    if (distance == 0 || (distance > 0) != land) throw new IOException("Mask/distance inconsistency");
                }
                return GeoTile.takeDecoded(metadata.tile_size(), uncompressed);
            }
        } catch (Exception exception) {
            // Every failure, including JSON or runtime errors, surfaces as IllegalStateException
            // naming the tile.
            throw new IllegalStateException("Cannot load geographic tile " + name, exception);
        }
    }
    private static String hash(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    /**
     * Returns null for non-registered loaders; the first call looks up both the seed and regional
     * transports, once, under the lock.
     */
    private GeoSeedTransport seedTransport() throws IOException {
        if (!registeredClasspath) return null;
        if (!seedChecked) { synchronized (this) { if (!seedChecked) {
            seedTransport = GeoSeedTransport.registered(metadata);
            regionalTransport = GeoRegionalTransport.registered(metadata);
            seedChecked = true;
        } } }
        return seedTransport;
    }
    private JsonObject transport() throws Exception {
        // Double-checked read: the volatile field is returned without locking once set.
        JsonObject value = transport; if (value != null) return value;
        synchronized (this) { if (transport == null) {
            String manifest = GeoPackedIdentities.MANIFESTS.get(metadata.dataset_id());
            if (manifest == null) throw new IOException("Unregistered packed geographic dataset");
            try (InputStream in = input.open("transport.json")) {
                if (in == null) throw new IOException("Missing packed transport manifest");
                // Bounded to 10,000,000 bytes; the whole file must hash to the SHA-256 registered
                // for this dataset id before it is parsed.
                byte[] bytes = in.readNBytes(10_000_000);
                if (in.read() != -1 || !hash(bytes).equals(manifest))
                    throw new IOException("Packed manifest SHA-256 mismatch");
                JsonObject candidate = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                // The manifest must name this dataset and use format_version 1.
                if (!candidate.get("dataset_id").getAsString().equals(metadata.dataset_id())
                    || candidate.get("format_version").getAsInt() != 1)
                    throw new IOException("Packed manifest identity mismatch");
                transport = candidate;
            }
        } return transport; }
    }
}
