/*
 * Loads a regional capital catalog from classpath resources by the SHA-256 of its catalog.json,
 * rejecting the whole catalog if any row has a bad identity, a duplicate or bad boundary-file
 * metadata. require keeps one instance per catalog ID, and the constructor reads and validates the
 * catalog only once. boundary later reads a region's .vrc file, checks its exact size and hash,
 * and hands it to decodeBoundary, which unpacks the polygons and verifies them again. Decoded
 * boundaries live in one static cache that every dataset shares.
 */
package garsavex.worldgen.structures;

import com.github.luben.zstd.Zstd;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavex.geo.ByteBudgetCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/** Validated regional capital catalog with compressed boundary polygons. */
public final class RegionalCapitalDataset {
    /**
     * A catalog ID in the 64-hex-character form that require accepts, so require(V1) loads the
     * catalog stored under that directory name.
     */
    public static final String V1 = "d44cbdcc6fe69f1a0ef74fbb5ea8f6b4d785f60ba092689990381bf91ecb947d";

    private static final String BASE = "/garsavex/regional_capitals/";
    private static final int MAX_CATALOG_BYTES = 512 * 1024;
    private static final int MAX_BOUNDARY_BYTES = 512 * 1024;
    private static final int MAX_ENTRIES = 2_048;
    /**
     * An encoded boundary starts with three big-endian ints before the Zstandard payload: the VRC1
     * magic value, the decoded byte length and a CRC32 of the decoded bytes.
     */
    private static final int FRAME_HEADER_BYTES = 12;
    private static final int VRC1 = 0x56_52_43_31;
    static final long BOUNDARY_CACHE_BYTES = 8L * 1024 * 1024;
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern REGION_ID = Pattern.compile("[A-Z]{3}/[A-Z]{2}-[A-Z0-9]{1,4}");
    private static final Gson GSON = new Gson();
    private static final Map<String, RegionalCapitalDataset> DATASETS = new ConcurrentHashMap<>();
    /**
     * Keys are full resource paths, which include the catalog ID, so boundaries from two different
     * catalogs never share a cache entry.
     */
    private static final ByteBudgetCache<String, CountryBoundary> BOUNDARIES =
            new ByteBudgetCache<>(BOUNDARY_CACHE_BYTES, 2, CountryBoundary::decodedBytes);

    public record Entry(CapitalLocation capital, String regionId, String regionName,
                        String regionType, String regionSourceId,
                        String sharedNationalCapitalId) {}

    private record Resource(String path, int encodedBytes, String encodedHash,
                            int rawBytes, String rawHash) {}

    /**
     * Pairs a public entry with the expected sizes and hashes of its boundary file, which callers
     * never see.
     */
    private record Stored(Entry entry, Resource resource) {}

    private final List<Entry> entries;
    private final Map<String, Stored> byCapital;

    private RegionalCapitalDataset(String id) {
        String root = BASE + id + "/";
        try {
            byte[] catalog = read(root + "catalog.json", MAX_CATALOG_BYTES);
            // The ID is the hash of the catalog bytes themselves, so any edit to catalog.json
            // means it must be loaded under a new ID.
            if (!digest(catalog).equals(id)) throw new IOException("Regional capital catalog SHA mismatch");
            JsonObject data = JsonParser.parseString(new String(catalog, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (data.get("format_version").getAsInt() != 1) {
                throw new IOException("Unsupported regional capital format");
            }
            JsonArray rows = data.getAsJsonArray("capitals");
            // A catalog must hold between 1 and 2,048 rows.
            if (rows.isEmpty() || rows.size() > MAX_ENTRIES) {
                throw new IOException("Invalid regional capital count");
            }
            ArrayList<Entry> ordered = new ArrayList<>(rows.size());
            HashMap<String, Stored> indexed = new HashMap<>();
            HashSet<String> sourceRegions = new HashSet<>();
            HashSet<String> sharedRoles = new HashSet<>();
            for (JsonElement value : rows) {
                JsonObject row = value.getAsJsonObject();
                CapitalLocation capital = GSON.fromJson(row, CapitalLocation.class);
                String region = text(row, "region_id");
                // For example, region "AAA/AA-X1" needs country code "AAA", capital ID
                // "regional/AAA/AA-X1", an active flag and role "regional_capital"; later its
                // boundary file must be "boundaries/AAA/AA-X1.vrc".
                if (!REGION_ID.matcher(region).matches() || !region.startsWith(capital.country_code() + "/")
                        || !capital.id().equals("regional/" + region) || !capital.active()
                        || !"regional_capital".equals(capital.role())) {
                    throw new IOException("Invalid regional capital identity " + region);
                }
                String regionSource = text(row, "region_source_id");
                // region_source_id values must be unique across the whole catalog, not just within
                // a country.
                if (!sourceRegions.add(regionSource)) {
                    throw new IOException("Duplicate regional source " + regionSource);
                }
                JsonElement sharedValue = row.get("shared_national_capital_id");
                // The field must be present. JSON null means the capital shares no national role;
                // a string must look like the country code, a slash and lowercase letters, digits
                // or underscores, and no two rows may claim the same one.
                String shared = sharedValue.isJsonNull()
                        ? null : text(row, "shared_national_capital_id");
                if (shared != null && (!shared.matches(capital.country_code() + "/[a-z0-9_]+")
                        || !sharedRoles.add(shared))) {
                    throw new IOException("Invalid shared national role for " + region);
                }
                String file = "boundaries/" + region + ".vrc";
                if (!file.equals(text(row, "boundary_file"))) {
                    throw new IOException("Invalid regional boundary path");
                }
                int encodedBytes = row.get("boundary_file_bytes").getAsInt();
                int rawBytes = row.get("boundary_raw_bytes").getAsInt();
                // The encoded size must exceed the 12-byte header so at least one payload byte
                // follows it, and both sizes are capped at 512 KiB.
                if (encodedBytes <= FRAME_HEADER_BYTES || encodedBytes > MAX_BOUNDARY_BYTES
                        || rawBytes < 1 || rawBytes > MAX_BOUNDARY_BYTES) {
                    throw new IOException("Invalid regional boundary byte count for " + region);
                }
                Resource resource = new Resource(root + file, encodedBytes,
                        checksum(row, "boundary_file_sha256"), rawBytes,
                        checksum(row, "boundary_sha256"));
                Entry entry = new Entry(capital, region, text(row, "region_name"),
                        text(row, "region_type"), regionSource, shared);
                // Capital IDs must be unique; the list keeps catalog order for entries(), while
                // the map serves lookups.
                if (indexed.putIfAbsent(capital.id(), new Stored(entry, resource)) != null) {
                    throw new IOException("Duplicate regional capital " + capital.id());
                }
                ordered.add(entry);
            }
            // Both collections become immutable, so entries() can hand out the list directly.
            entries = List.copyOf(ordered);
            byCapital = Map.copyOf(indexed);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load regional capital catalog " + id, error);
        }
    }

    public static RegionalCapitalDataset require(String id) {
        if (id == null || !SHA256.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid regional capital catalog ID");
        }
        // The constructor runs on the first request for an ID; later calls get the same instance.
        return DATASETS.computeIfAbsent(id, RegionalCapitalDataset::new);
    }

    public List<Entry> entries() { return entries; }
    public Entry entry(String capitalId) {
        Stored stored = byCapital.get(capitalId);
        return stored == null ? null : stored.entry();
    }

    public CountryBoundary boundary(Entry entry) {
        Stored stored = byCapital.get(Objects.requireNonNull(entry).capital().id());
        // The stored record must equal the argument, not merely share its capital ID, so an entry
        // from another catalog or a rebuilt copy with different fields is rejected.
        if (stored == null || !stored.entry().equals(entry)) {
            throw new IllegalArgumentException("Unknown regional capital entry");
        }
        Resource resource = stored.resource();
        // The loader runs only on a cache miss. It reads at most the declared size, then requires
        // that exact length and the catalog's file hash before decoding.
        return BOUNDARIES.get(resource.path(), () -> {
            byte[] encoded = read(resource.path(), resource.encodedBytes());
            if (encoded.length != resource.encodedBytes()
                    || !digest(encoded).equals(resource.encodedHash())) {
                throw new IOException("Regional boundary file identity mismatch "
                        + entry.regionId());
            }
            return decodeBoundary(encoded, resource.rawBytes(), resource.rawHash());
        });
    }

    public boolean containsRectangle(Entry entry, double west, double south,
                                     double east, double north) {
        return boundary(entry).containsRectangle(west, south, east, north);
    }

    public static ByteBudgetCache.Stats boundaryCacheStats() { return BOUNDARIES.stats(); }

    static CountryBoundary decodeBoundary(byte[] encoded, int rawBytes, String rawHash)
            throws IOException {
        if (encoded.length <= FRAME_HEADER_BYTES || encoded.length > MAX_BOUNDARY_BYTES
                || rawBytes < 1 || rawBytes > MAX_BOUNDARY_BYTES) {
            throw new IOException("Invalid VRC1 size");
        }
        ByteBuffer header = ByteBuffer.wrap(encoded);
        // The magic value must match and the declared length must equal the catalog's raw size, so
        // the header and catalog agree before decompression starts.
        if (header.getInt() != VRC1 || header.getInt() != rawBytes) {
            throw new IOException("Invalid VRC1 header");
        }
        long expectedCrc = Integer.toUnsignedLong(header.getInt());
        // Decompresses to the known size, then checks the result three ways: its length, the
        // header CRC32 and the catalog's SHA-256.
        byte[] raw = Zstd.decompress(
                Arrays.copyOfRange(encoded, FRAME_HEADER_BYTES, encoded.length), rawBytes);
        CRC32 crc = new CRC32();
        crc.update(raw);
        if (raw.length != rawBytes || crc.getValue() != expectedCrc
                || !digest(raw).equals(rawHash)) {
            throw new IOException("Regional boundary decoded identity mismatch");
        }
        // The decoded JSON is an array of polygons; only the outer array and each polygon are
        // checked for null or empty here.
        double[][][] polygons = GSON.fromJson(
                new String(raw, StandardCharsets.UTF_8), double[][][].class);
        if (polygons == null || polygons.length == 0
                || Arrays.stream(polygons).anyMatch(p -> p == null || p.length == 0)) {
            throw new IOException("Empty regional boundary geometry");
        }
        return new CountryBoundary(polygons);
    }

    private static byte[] read(String path, int maximum) throws IOException {
        try (InputStream stream = RegionalCapitalDataset.class.getResourceAsStream(path)) {
            if (stream == null) throw new IOException("Missing regional capital resource " + path);
            // Reading one byte past the limit tells a file of exactly the maximum size apart from
            // a larger one.
            byte[] bytes = stream.readNBytes(maximum + 1);
            if (bytes.length > maximum) throw new IOException("Oversized regional capital resource " + path);
            return bytes;
        }
    }

    private static String text(JsonObject row, String field) throws IOException {
        JsonElement value = row.get(field);
        // Only a non-blank JSON string is accepted, so numbers, booleans, objects and JSON null
        // are all rejected.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank()) {
            throw new IOException("Missing regional capital field " + field);
        }
        return value.getAsString();
    }

    private static String checksum(JsonObject row, String field) throws IOException {
        String value = text(row, field);
        if (!SHA256.matcher(value).matches()) {
            throw new IOException("Invalid regional capital checksum " + field);
        }
        return value;
    }

    private static String digest(byte[] bytes) {
        try {
            // Lowercase hex matches the SHA256 pattern used for IDs and checksums. Every Java
            // platform must provide SHA-256, so the AssertionError path is not expected.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
    }
}
