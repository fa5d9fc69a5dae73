/*
 * Opens a saved mountain dataset whose metadata.json must hash to its own identity, then serves
 * five-field samples at latitude/longitude points by bilinear interpolation of cells held in
 * 128-cell square tiles. The constructor checks identity, extent and the tile manifest up front.
 * Tiles are fetched lazily through tile(), which lets one caller per tile run load() while others
 * wait on a shared future, and keeps finished tiles in an access-ordered cache trimmed to the
 * configured limit. sample() may scale fields by the island relief profile and blend in a second
 * dataset named by preserved_mountain_id, reached through the per-identity registry that require()
 * fills.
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
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

import org.slf4j.LoggerFactory;

/** Validated reader for saved per-cell geographic mountain fields. */
public final class GeographicMountains {
    /**
     * Sampled values in stored field order: index 0 is elevation, 1 relief, 2 ruggedness, 3
     * strength and 4 ridge, matching the field argument of Tile.value.
     */
    public record Fields(double elevation, double relief, double ruggedness, double strength, double ridge) {}
    public record Stats(int residentTiles, int inFlight, long loads) {}
    /**
     * One decoded tile of width × height cells with five shorts per cell interleaved, so field f
     * of cell (x, z) sits at index (z * width + x) * 5 + f; edge tiles may be narrower than 128.
     */
    private record Tile(int width, int height, short[] values) {
        double value(int x, int z, int field) {
            short raw = values[(z * width + x) * 5 + field];
            // Field 4 is read signed, fields 2 and 3 unsigned and scaled into 0..1, and fields 0
            // and 1 unsigned as 0..65535; a raw value of -1 therefore gives -1.0, 1.0 and 65535.0
            // respectively.
            return field == 4 ? raw :  field == 2 || field == 3 ? Short.toUnsignedInt(raw) / 65535.0 : Short.toUnsignedInt(raw);
        }
    }
    private static final ConcurrentHashMap<String, GeographicMountains> DATA = new ConcurrentHashMap<>();
    private final GeoTileLoader.Input input;
    private final int width, height, tileSize, limit;
    private final double west, south, east, north, step;
    private final Map<String, String> manifest;
    private final FieldTileTransport transport;
    private final String preservedId;
    private final boolean global;
    private final int islandReliefProfile;
    /**
     * Access-ordered, so iteration starts at the least recently read tile, which is the one tile()
     * evicts; guarded by this instance's monitor together with pending and loads.
     */
    private final LinkedHashMap<Long, Tile> loaded = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Futures for tiles whose load has started but not finished, keyed like loaded, so concurrent
     * readers of the same tile share one load.
     */
    private final Map<Long, CompletableFuture<Tile>> pending = new HashMap<>();
    private long loads;
    private GeographicMountains(GeoTileLoader.Input input, String id, int limit) {
        this(input, id, limit, false);
    }
    /**
     * transportAllowed chooses whether tile bytes come from FieldTileTransport or are read and
     * verified from input; the public open methods pass false.
     */
    GeographicMountains(GeoTileLoader.Input input, String id, int limit, boolean transportAllowed) {
        this.input = input;
        this.limit = limit;
        long started = System.nanoTime();
        // Any failure in this block, including a missing key, surfaces as IllegalStateException
        // from the catch at its end, so no half-built instance is returned.
        try (InputStream stream = input.open("metadata.json")) {
            if (stream == null) throw new IOException("Missing mountain metadata");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            global = json.has("region") && json.get("region").getAsString().equals("global");
            // Only profile 0 and profile 1, the attenuation applied in sample(), are accepted; an
            // absent key means 0.
            islandReliefProfile = json.has("island_relief_profile") ? json.get("island_relief_profile").getAsInt() : 0;
            if (islandReliefProfile < 0 || islandReliefProfile > 1) throw new IOException("Unknown island relief profile");
            preservedId = json.has("preserved_mountain_id") ? json.get("preserved_mountain_id").getAsString() : null;
            // mountain_id is removed before hashing, so the identity covers every other key,
            // including preserved_mountain_id and the tile manifest.
            String declared = json.remove("mountain_id").getAsString();
            // Keys are sorted recursively and HTML escaping is off, so the hash does not depend on
            // key order in the file; the lowercase hex digest must equal both the declared and the
            // requested identity.
            if (!declared.equals(id) || !hash(new GsonBuilder().disableHtmlEscaping().create().toJson(sorted(json)).getBytes(StandardCharsets.UTF_8)).equals(id))
                throw new IOException("Mountain metadata identity/hash mismatch");
            width = json.get("width").getAsInt(); height = json.get("height").getAsInt();
            tileSize = json.get("tile_size").getAsInt(); step = json.get("step_degrees").getAsDouble();
            JsonArray bounds = json.getAsJsonArray("bounds");
            west = bounds.get(0).getAsDouble(); south = bounds.get(1).getAsDouble();
            east = bounds.get(2).getAsDouble(); north = bounds.get(3).getAsDouble();
            // The cell grid must span the bounds exactly: width 360 with step 1.0 requires east -
            // west within 1e-6 of 360. The dataset is capped at 30 million cells and the cache
            // limit at 1..1024 tiles.
            if (json.get("format_version").getAsInt() != 1 || tileSize != 128 || width < 2 || height < 2
                    || (long) width * height > 30_000_000L || limit < 1 || limit > 1024 || !Double.isFinite(step) || step <= 0
                    || west < -180 || east > 180 || south < -90 || north > 90 || west >= east || south >= north
                    || Math.abs(width * step - (east - west)) > 1e-6 || Math.abs(height * step - (north - south)) > 1e-6)
                throw new IOException("Invalid mountain format/extent/cache size");
            var tiles = new HashMap<String, String>();
            json.getAsJsonObject("tiles").entrySet().forEach(e -> tiles.put(e.getKey(), e.getValue().getAsString()));
            manifest = Map.copyOf(tiles);
            // Ceiling division gives the tile grid: width 300 yields (300 + 127) / 128 = 3 tile
            // columns. Each name tx_tz.egm must map to a 64-digit lowercase hex hash before any
            // tile is read.
            for (int tz = 0; tz < (height + tileSize - 1) / tileSize; tz++)
                for (int tx = 0; tx < (width + tileSize - 1) / tileSize; tx++)
                    if (!manifest.getOrDefault(tx + "_" + tz + ".egm", "").matches("[a-f0-9]{64}"))
                        throw new IOException("Missing mountain tile in manifest: " + tx + "," + tz);
            transport = transportAllowed
                    ? FieldTileTransport.registered(id, FieldTileTransport.Kind.MOUNTAIN, manifest) : null;
        } catch (Exception error) { throw new IllegalStateException("Cannot initialize saved mountain dataset " + id, error); }
        LoggerFactory.getLogger("garsavex").info("Mountain dataset {} initialized in {} ms; {}x{} geographic cells, cache {}",
                id, (System.nanoTime() - started) / 1_000_000, width, height, limit);
    }
    /**
     * Neither public open method registers the instance with require(), and both disable
     * transport, so tiles get the full hash, header and CRC checks in load().
     */
    public static GeographicMountains open(Path root, String id, int limit) {
        return new GeographicMountains(name -> Files.newInputStream(root.resolve(name)), id, limit);
    }
    public static GeographicMountains open(GeoTileLoader.Input input, String id, int limit) {
        return new GeographicMountains(input, id, limit);
    }
    /**
     * A registered identity is returned before the format check; otherwise the id must be 64
     * lowercase hex digits before anything is opened.
     */
    public static GeographicMountains require(String id) {
        var cached = id == null ? null : DATA.get(id);
        if (cached != null) return cached;
        if (id == null || !id.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid mountain identity");
        return DATA.computeIfAbsent(id, ignored -> {
            // When the garsavex.mountainRoot property is set, metadata and tiles are read from
            // that directory. The cache size comes from garsavex.mountainCacheSize, default 64,
            // and the constructor still bounds it to 1..1024.
            String root = System.getProperty("garsavex.mountainRoot");
            int size = Integer.getInteger("garsavex.mountainCacheSize", 64);
            if (root != null) return open(Path.of(root), id, size);
            String base = "/garsavex/mountains/";
            // Prefers a per-identity resource folder; if that folder has no metadata.json, the
            // shared base folder is used, and its metadata must still hash to id.
            try (InputStream probe = GeographicMountains.class.getResourceAsStream(base + id + "/metadata.json")) {
                if (probe != null) base += id + "/";
            } catch (IOException error) { throw new IllegalStateException(error); }
            String selected = base;
            return new GeographicMountains(name -> GeographicMountains.class.getResourceAsStream(selected + name), id, size, true);
        });
    }
    public void validateDependencies() {
        validateDependencies(new HashSet<>(), new HashSet<>());
    }

    /**
     * Depth-first walk along preserved_mountain_id links. active holds the current path, so
     * meeting an active instance again means a cycle, while visited instances are skipped; finally
     * removes this instance from the path even when a nested check throws.
     */
    void validateDependencies(Set<Object> visited, Set<Object> active) {
        if (visited.contains(this)) return;
        if (!active.add(this))
            throw new IllegalStateException("Cyclic saved geographic mountain metadata dependencies");
        try {
            if (visited.size() + active.size() > 32)
                throw new IllegalStateException("Saved geographic metadata dependency limit exceeded");
            if (preservedId != null) require(preservedId).validateDependencies(visited, active);
            visited.add(this);
        } finally {
            active.remove(this);
        }
    }
    public synchronized Stats stats() { return new Stats(loaded.size(), pending.size(), loads); }
    public int islandReliefProfile() { return islandReliefProfile; }
    private Tile tile(int tx, int tz) {
        // tx fills the high 32 bits and tz the low 32 bits without sign extension, so tx 1 and tz
        // 2 give 0x0000_0001_0000_0002.
        long key = ((long) tx << 32) ^ (tz & 0xFFFF_FFFFL);
        CompletableFuture<Tile> future; boolean owner;
        // Only the first caller for a missing tile becomes owner and publishes a future; later
        // callers take the same future and wait for it instead of loading again.
        synchronized (this) {
            var hit = loaded.get(key); if (hit != null) return hit;
            future = pending.get(key); owner = future == null;
            if (owner) { future = new CompletableFuture<>(); pending.put(key, future); }
        }
        // The load runs outside the lock, so other tiles stay readable while this one decodes. If
        // loading or caching throws, the pending entry is removed so a later call retries, and
        // every waiter gets the error through the future.
        if (owner) try {
            var tile = load(tx, tz); synchronized (this) {
                // After the insert, least recently used tiles are dropped until at most limit
                // remain; the pending entry is cleared in the same locked block.
                loaded.put(key, tile); while (loaded.size() > limit) loaded.remove(loaded.keySet().iterator().next());
                loads++; pending.remove(key);
            } future.complete(tile);
        } catch (Throwable error) { synchronized (this) { pending.remove(key); } future.completeExceptionally(error); }
        // The owner's future is already complete here. Other callers wait at most 60 seconds, and
        // a load error or timeout is rethrown as IllegalStateException naming the tile.
        try { return future.get(60, TimeUnit.SECONDS); }
        catch (Exception error) { throw new IllegalStateException("Mountain tile failure/deadline at " + tx + "," + tz, error); }
    }
    private Tile load(int tx, int tz) throws Exception {
        String name = tx + "_" + tz + ".egm"; String expected = manifest.get(name);
        if (expected == null) throw new IOException("Missing mountain tile in manifest: " + name);
        if (transport != null) {
            // Edge tiles are clipped: width 300 at tx 2 gives min(128, 300 - 256) = 44 columns.
            int w = Math.min(tileSize, width - tx * tileSize), h = Math.min(tileSize, height - tz * tileSize);
            byte[] raw = transport.load(name, expected, tx, tz, w, h);
            // Transport bytes are read as big-endian shorts, five per cell; a shorter buffer ends
            // in EOFException from readShort.
            short[] values = new short[w * h * 5]; var data = new DataInputStream(new ByteArrayInputStream(raw));
            for (int i = 0; i < values.length; i++) values[i] = data.readShort(); return new Tile(w, h, values);
        }
        try (InputStream stream = input.open(name)) {
            if (stream == null) throw new IOException("Missing mountain tile: " + name);
            // Reading one byte past the 200,000-byte cap detects oversized files without loading
            // them whole; the hash covers the entire packed file, header included.
            byte[] packed = stream.readNBytes(200_001); if (packed.length > 200_000 || !hash(packed).equals(expected))
                throw new IOException("Mountain tile size/SHA-256 mismatch: " + name);
            try (var header = new DataInputStream(new ByteArrayInputStream(packed))) {
                // The header is seven big-endian ints: magic, tile x, tile z, width, height,
                // decoded length and CRC-32. The zlib stream follows from the same stream
                // position.
                if (header.readInt() != FieldTileTransport.Kind.MOUNTAIN.magic || header.readInt() != tx || header.readInt() != tz)
                    throw new IOException("Mountain tile coordinate/header mismatch: " + name);
                int w = header.readInt(), h = header.readInt(), length = header.readInt(); long expectedCrc = Integer.toUnsignedLong(header.readInt());
                // The decoded length must be ten bytes per cell, two for each of five fields, so a
                // full tile is 128 × 128 × 10 = 163,840 bytes.
                if (w != Math.min(tileSize, width - tx * tileSize) || h != Math.min(tileSize, height - tz * tileSize)
                        || length != w * h * 10) throw new IOException("Mountain tile dimensions mismatch");
                try (var inflater = new InflaterInputStream(header)) {
                    // Asking for one byte more than length and then checking for end of stream
                    // rejects both short and overlong payloads before the CRC-32 of the decoded
                    // bytes is compared.
                    byte[] raw = inflater.readNBytes(length + 1); var crc = new CRC32(); crc.update(raw);
                    if (raw.length != length || inflater.read() != -1 || crc.getValue() != expectedCrc)
                        throw new IOException("Mountain tile length/CRC mismatch: " + name);
                    short[] values = new short[w * h * 5]; var data = new DataInputStream(new ByteArrayInputStream(raw));
                    for (int i = 0; i < values.length; i++) values[i] = data.readShort(); return new Tile(w, h, values);
                }
            }
        }
    }
    private double cell(int x, int z, int field) { return tile(x / tileSize, z / tileSize).value(x % tileSize, z % tileSize, field); }
    /**
     * Global datasets first pass coordinates through GeographicBlending, and the coverage check
     * applies to the resulting values.
     */
    public Fields sample(double latitude, double longitude) {
        if (global) {
            latitude = GeographicBlending.latitude(latitude);
            longitude = GeographicBlending.longitude(longitude);
        }
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || latitude < south || latitude > north
                || longitude < west || longitude > east)
            throw new IllegalArgumentException("Outside mountain coverage: " + latitude + "," + longitude);
        // Cell centres sit half a step in from the edges: with west -180 and step 1, longitude
        // -179.5 gives x = 0, the centre of column 0. z counts rows down from north and is clamped
        // to the first and last row.
        double x = (longitude - west) / step - 0.5;
        double z = Math.max(0, Math.min(height - 1, (north - latitude) / step - 0.5));
        if (!global) x = Math.max(0, Math.min(width - 1, x));
        // On the last row, nz stays at iz and fz is 0, so the bottom row adds nothing; a clamped
        // non-global x behaves the same at the last column.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z), nx = ix + 1, nz = Math.min(height - 1, iz + 1);
        double fx = x - ix, fz = z - iz;
        if (global) {
            // Wrapping joins the last and first columns: in a 360-column global dataset, x = -0.3
            // gives ix -1 → 359, nx 0 and fx 0.7.
            ix = Math.floorMod(ix, width);
            nx = Math.floorMod(nx, width);
        } else nx = Math.min(width - 1, nx);
        // The four corner cells can lie in up to four different tiles; each lookup goes through
        // the cache and refreshes its recency.
        var a = tile(ix / tileSize, iz / tileSize); var b = tile(nx / tileSize, iz / tileSize);
        var c = tile(ix / tileSize, nz / tileSize); var d = tile(nx / tileSize, nz / tileSize);
        double[] v = new double[5];
        for (int f = 0; f < 5; f++) {
            double top = a.value(ix % tileSize, iz % tileSize, f) * (1 - fx)
                    + b.value(nx % tileSize, iz % tileSize, f) * fx;
            double bottom = c.value(ix % tileSize, nz % tileSize, f) * (1 - fx)
                    + d.value(nx % tileSize, nz % tileSize, f) * fx;
            v[f] = top * (1 - fz) + bottom * fz;
        }
        Fields value = new Fields(v[0], v[1], v[2], v[3], v[4]);
        // Profile 1 leaves elevation unchanged and scales the other fields by the weight: at
        // weight 1, relief, ruggedness and ridge keep 40% and strength keeps 18%.
        if (islandReliefProfile == 1) {
            double weight = GeographicBlending.hawaii(latitude, longitude);
            value = new Fields(v[0], v[1] * (1 - 0.60 * weight), v[2] * (1 - 0.60 * weight),
                    v[3] * (1 - 0.82 * weight), v[4] * (1 - 0.60 * weight));
        }
        if (preservedId != null) {
            // Where the weight is positive, each field moves linearly toward the preserved
            // dataset's sample at the same coordinates, and weight 1 returns that dataset's values
            // outright. That dataset is opened through require() and applies its own profile and
            // preserved link in turn.
            double weight = GeographicBlending.inside(latitude, longitude, -32, 28, 52, 80, 1);
            if (weight > 0) {
                var old = require(preservedId).sample(latitude, longitude);
                value = new Fields(value.elevation() * (1 - weight) + old.elevation() * weight,
                        value.relief() * (1 - weight) + old.relief() * weight,
                        value.ruggedness() * (1 - weight) + old.ruggedness() * weight,
                        value.strength() * (1 - weight) + old.strength() * weight,
                        value.ridge() * (1 - weight) + old.ridge() * weight);
            }
        }
        return value;
    }
    private static String hash(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
    /**
     * Rebuilds objects with keys in natural string order at every depth, keeping array order and
     * primitive values as they are.
     */
    private static JsonElement sorted(JsonElement value) {
        if (value.isJsonObject()) {
            var object = new JsonObject();
            value.getAsJsonObject().keySet().stream().sorted()
                    .forEach(k -> object.add(k, sorted(value.getAsJsonObject().get(k))));
            return object;
        }
        if (value.isJsonArray()) {
            var array = new JsonArray();
            value.getAsJsonArray().forEach(v -> array.add(sorted(v)));
            return array;
        }
        return value;
    }
}
