/*
 * Holds a hash-verified global grid of 41 byte fields per cell, split into tiles, and returns
 * bilinearly interpolated Fields for any latitude and longitude. The constructor reads
 * metadata.json, recomputes its SHA-256 over key-sorted JSON without ecosystem_id, requires that
 * it equals the id, and fixes the grid extent. sample maps coordinates to grid cells and fetches
 * four neighbouring tiles through tile(). tile() keeps decoded tiles in a least-recently-used
 * cache and shares one load among concurrent callers. load reads each tile through a registered
 * FieldTileTransport or from a hash-checked compressed file. require keeps one instance per id in
 * a static map.
 */
package garsavex.geo;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

/**
 * Bounded loader for bilinearly sampled physical geographic ecosystem classes.
 */
public final class GeographicEcosystems {
    /**
     * Each grid cell stores this many unsigned bytes, one per field; the constructor checks only
     * the count of field_order, not its names.
     */
    public static final int FIELD_COUNT = 41;
    public record Fields(double[] values) {
        /**
         * The array is cloned on construction and on every read, so a Fields never shares its
         * values with a caller.
         */
        public Fields { values = values.clone(); }
        @Override public double[] values() { return values.clone(); }
        public double tree() { return values[0]; } public double shrub() { return values[1]; }
        public double grass() { return values[2]; } public double cropland() { return values[3]; }
        public double built() { return values[4]; } public double bare() { return values[5]; }
        public double ice() { return values[6]; } public double water() { return values[7]; }
        public double herbaceousWetland() { return values[8]; }
        /**
         * Sums indices 0 to 9, including index 9, which has no accessor of its own but also feeds
         * mangrove().
         */
        public double observedCoverFraction() { double s = 0; for (int i = 0; i < 10; ++i) s += values[i]; return s; }
        public double tropical() { return values[10]; } public double desert() { return values[11]; }
        public double steppe() { return values[12]; } public double mediterranean() { return values[13]; }
        public double boreal() { return values[14]; } public double polar() { return values[15]; }
        public double ecoregion(int biome) {
            // Biomes 1 to 14 map to indices 16 to 29.
            if (biome < 1 || biome > 14) throw new IllegalArgumentException("Unknown ecoregion biome");
            return values[15 + biome];
        }
        public double forestedWetland() { return values[30]; } public double openWetland() { return values[31]; }
        public double seasonalWetland() { return values[32]; } public double borealPeat() { return values[33]; }
        public double temperatePeat() { return values[34]; } public double tropicalPeat() { return values[35]; }
        public double mangrove() { return Math.max(values[9], Math.max(values[36], values[39])); }
        public double saltmarsh() { return values[37]; } public double inlandWater() { return values[38]; }
        public double delta() { return values[40]; }
    }
    public record Stats(int residentTiles, int inFlight, long loads, long decodedBytes) { }
    private record Tile(int width, int height, byte[] bytes) {
        /**
         * An empty byte array stands for a tile absent from the manifest and reads 0 for every
         * field; otherwise the byte at (z*width+x)*41+field scales to 0..1, with 255 giving 1.0.
         */
        double value(int localX, int localZ, int field) { return bytes.length == 0 ? 0
            : Byte.toUnsignedInt(bytes[(localZ * width + localX) * FIELD_COUNT + field]) / 255.0D; }
    }

    private static final ConcurrentHashMap<String, GeographicEcosystems> DATA = new ConcurrentHashMap<>();
    private final GeoTileLoader.Input input;
    private final int width, height, tileSize, limit; private final double step;
    private final Map<String, String> manifest;
    private final FieldTileTransport transport;
    /**
     * Access-ordered, so the first key is the least recently used; this map, pending and loads are
     * guarded by the instance lock.
     */
    private final LinkedHashMap<Long, Tile> loaded = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * At most one future per tile key, so concurrent callers wait on a single load.
     */
    private final Map<Long, CompletableFuture<Tile>> pending = new HashMap<>();
    private long loads;

    private GeographicEcosystems(GeoTileLoader.Input input, String id, int residentTiles) {
        this(input, id, residentTiles, false);
    }
    /**
     * verifyTransport selects FieldTileTransport for tile reads instead of direct file decoding.
     */
    GeographicEcosystems(GeoTileLoader.Input input, String id, int residentTiles, boolean verifyTransport) {
        this.input = input; this.limit = residentTiles; try (InputStream in = input.open("metadata.json")) {
            if (in == null) throw new IOException("Missing ecosystem metadata");
            var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The id key is removed first because the hash covers only the rest, serialised with
            // keys sorted recursively and HTML escaping off; both the embedded id and the
            // recomputed hash must equal the requested id.
            String embedded = json.remove("ecosystem_id").getAsString();
            String actual = hash(new GsonBuilder().disableHtmlEscaping().create().toJson(sorted(json)).getBytes(StandardCharsets.UTF_8));
            if (!embedded.equals(id) || !actual.equals(id)) throw new IOException("Ecosystem metadata identity/hash mismatch");
            width = json.get("width").getAsInt(); height = json.get("height").getAsInt();
            tileSize = json.get("tile_size").getAsInt(); step = json.get("step_degrees").getAsDouble();
            // The fixed 14,400 x 7,200 grid at 0.025 degrees spans 360 x 180 degrees; with
            // 128-cell tiles that is 113 columns and 57 rows, the last ones partial.
            if (json.get("format_version").getAsInt() != 1 || width != 14_400 || height != 7_200
                || tileSize != 128 || step != 0.025D || residentTiles < 1 || residentTiles > 128
                || json.getAsJsonArray("field_order").size() != FIELD_COUNT
                || !json.get("implicit_empty_tiles").getAsBoolean())
                throw new IOException("Invalid ecosystem extent/format/cache");
            var tiles = new HashMap<String, String>(); json.getAsJsonObject("tiles").entrySet()
                .forEach(item -> tiles.put(item.getKey(), item.getValue().getAsString()));
            // Tile names must be digits_digits.ege and hashes 64 lowercase hex characters.
            manifest = Map.copyOf(tiles); for (var item : manifest.entrySet()) if (!item.getKey().matches("[0-9]+_[0-9]+\\.ege")
                || !item.getValue().matches("[a-f0-9]{64}")) throw new IOException("Invalid ecosystem tile manifest");
            transport = verifyTransport ? FieldTileTransport.registered(id,
                FieldTileTransport.Kind.ECOSYSTEM, manifest) : null;
        } catch (Exception exception) { throw new IllegalStateException("Cannot initialize saved ecosystem dataset " + id, exception); }
    }
    public static GeographicEcosystems open(Path root, String id, int residentTiles) {
        return new GeographicEcosystems(name -> Files.newInputStream(root.resolve(name)), id, residentTiles); }
    /**
     * The cache is read before validation; a miss with a valid id builds an instance with 32
     * resident tiles, using the garsavex.ecosystemRoot directory when that property is set and
     * classpath resources with transport verification otherwise.
     */
    public static GeographicEcosystems require(String id) {
        GeographicEcosystems cached = id == null ? null : DATA.get(id);
        if (cached != null) return cached;
        if (id == null || !id.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid ecosystem identity");
        return DATA.computeIfAbsent(id, identity -> {
            String root = System.getProperty("garsavex.ecosystemRoot");
            if (root != null) return open(Path.of(root), identity, 32);
            return new GeographicEcosystems(name -> GeographicEcosystems.class.getResourceAsStream(
                "/garsavex/ecosystems/" + identity + "/" + name), identity, 32, true);
        });
    }
    public synchronized Stats stats() { return new Stats(loaded.size(), pending.size(), loads,
        loaded.values().stream().mapToLong(t -> t.bytes.length).sum()); }
    private Tile tile(int tx, int tz) {
        // Packs tx into the high 32 bits and tz into the low 32; (1, 2) becomes 0x1_0000_0002.
        long key = ((long)tx << 32) ^ (tz & 0xffff_ffffL); CompletableFuture<Tile> future; boolean owner;
        synchronized (this) { Tile cached = loaded.get(key); if (cached != null) return cached;
            // The first caller for a key becomes the owner and decodes outside the lock; later
            // callers reuse its future.
            future = pending.get(key); owner = future == null; if (owner) { future = new CompletableFuture<>(); pending.put(key, future); }
        }
        if (owner) try { Tile tile = load(tx, tz); synchronized (this) { loaded.put(key, tile);
            // Evicts least-recently-used tiles down to the limit and clears pending under the same
            // lock, so a finished tile is always either cached or pending.
            while (loaded.size() > limit) loaded.remove(loaded.keySet().iterator().next()); ++loads; pending.remove(key); } future.complete(tile); }
        catch (Throwable throwable) { synchronized (this) { pending.remove(key); } future.completeExceptionally(throwable); }
        // The owner's future is already complete, so only waiting callers can reach the 60-second
        // deadline.
        try { return future.get(60, TimeUnit.SECONDS); } catch (Exception exception) {
            throw new IllegalStateException("Ecosystem tile failure/deadline " + tx + "," + tz, exception); }
    }
    private Tile load(int tx, int tz) throws Exception {
        // Edge tiles are clipped: column 112 gives min(128, 14400 - 14336) = 64 cells wide.
        int w = Math.min(tileSize, width - tx * tileSize), h = Math.min(tileSize, height - tz * tileSize);
        String name = tx + "_" + tz + ".ege", expected = manifest.get(name);
        // Tiles absent from the manifest are implicitly empty, as the metadata check requires.
        if (expected == null) return new Tile(w, h, new byte[0]);
        if (transport != null) return new Tile(w, h, transport.load(name, expected, tx, tz, w, h));
        try (InputStream raw = input.open(name)) { if (raw == null) throw new IOException("Missing ecosystem tile " + name);
            // Reads one byte past the 700,000-byte limit so an oversized file can be detected.
            byte[] compressed = raw.readNBytes(700_001);
            if (compressed.length > 700_000 || !hash(compressed).equals(expected))
                throw new IOException("Ecosystem tile SHA/size mismatch");
            try (var header = new DataInputStream(new ByteArrayInputStream(compressed))) {
                if (header.readInt() != FieldTileTransport.Kind.ECOSYSTEM.magic || header.readInt() != tx || header.readInt() != tz
                    || header.readInt() != w || header.readInt() != h || header.readInt() != FIELD_COUNT
                    || header.readInt() != w * h * FIELD_COUNT) throw new IOException("Ecosystem tile header mismatch");
                long crc = Integer.toUnsignedLong(header.readInt());
                // Asks for one byte more than expected, so trailing inflated data fails the length
                // check.
                try (var inflater = new InflaterInputStream(header)) { byte[] bytes = inflater.readNBytes(w * h * FIELD_COUNT + 1);
                    var crc32 = new CRC32(); crc32.update(bytes);
                    if (bytes.length != w * h * FIELD_COUNT || inflater.read() != -1 || crc32.getValue() != crc)
                        throw new IOException("Ecosystem tile length/CRC mismatch"); return new Tile(w, h, bytes); }
            }
        }
    }
    public Fields sample(double latitude, double longitude) {
        latitude = GeographicBlending.latitude(latitude); longitude = GeographicBlending.longitude(longitude);
        // Cell centres sit half a step in, hence the -0.5; rows run south from latitude 90, and
        // latitude 90 gives -0.5, clamped to row 0.
        double xf = (longitude + 180.0D) / step - 0.5D, zf = Math.max(0, Math.min(height - 1, (90.0D - latitude) / step - 0.5D));
        // x0 is floored before wrapping, so the fraction stays right: longitude -180 gives xf
        // -0.5, x0 -1, fraction 0.5, then x0 wraps to 14399 and x1 to 0.
        int x0 = (int)Math.floor(xf), z0 = (int)zf, x1 = Math.floorMod(x0 + 1, width), z1 = Math.min(height - 1, z0 + 1);
        double tx = xf - x0, tz = zf - z0; x0 = Math.floorMod(x0, width);
        // Neighbouring cells may share a tile, and repeated lookups hit the cache.
        var a = tile(x0 / tileSize, z0 / tileSize); var b = tile(x1 / tileSize, z0 / tileSize);
        var c = tile(x0 / tileSize, z1 / tileSize); var d = tile(x1 / tileSize, z1 / tileSize);
        double[] value = new double[FIELD_COUNT];
        for (int field = 0; field < value.length; ++field) { value[field] = (a.value(x0 % tileSize, z0 % tileSize, field) * (1 - tx)
            + b.value(x1 % tileSize, z0 % tileSize, field) * tx) * (1 - tz) + (c.value(x0 % tileSize, z1 % tileSize, field)
            * (1 - tx) + d.value(x1 % tileSize, z1 % tileSize, field) * tx) * tz; }
        return new Fields(value);
    }
    private static String hash(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    /**
     * Object keys are rebuilt in natural string order at every depth, while arrays keep their
     * order.
     */
    private static JsonElement sorted(JsonElement value) {
        if (value.isJsonObject()) { var output = new JsonObject(); value.getAsJsonObject().keySet().stream().sorted()
            .forEach(key -> output.add(key, sorted(value.getAsJsonObject().get(key)))); return output; }
        if (value.isJsonArray()) { var output = new JsonArray(); value.getAsJsonArray().forEach(item -> output.add(sorted(item))); return output; }
        return value; }
}
