/*
 * Loads, per id, the list of capitals and the boundary of each country, then caches it. When a
 * CountryTransport is registered for the id, capitals come from its template and country lookups
 * are delegated to it. Otherwise the gzip resource is read, its SHA-256 must equal the id, and the
 * countries are parsed into boundaries. Both paths reject duplicate capital ids and capitals whose
 * country code has no boundary. Any failure surfaces as IllegalStateException.
 */
package garsavex.worldgen.structures;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class CapitalDataset {
    /**
     * A ConcurrentHashMap's computeIfAbsent stores nothing when the constructor throws, so a
     * failed load is retried on the next require().
     */
    private static final Map<String, CapitalDataset> DATA = new ConcurrentHashMap<>();

    private final List<CapitalLocation> capitals;
    private final Map<String, CountryBoundary> countries;
    private final CountryTransport transport;

    private CapitalDataset(String id) { this(id, true); }

    CapitalDataset(String id, boolean sharedAllowed) {
        try {
            // The one-argument constructor used by require passes true; passing false forces the
            // resource path.
            transport = sharedAllowed ? CountryTransport.registered(id) : null;
            if (transport != null) {
                var gson = new Gson();
                capitals = List.of(gson.fromJson(transport.template().get("capitals"), CapitalLocation[].class));
                // Shared mode keeps no local boundaries; country() asks the transport instead.
                countries = Map.of();
                if (capitals.stream().map(CapitalLocation::id).distinct().count() != capitals.size()
                        || capitals.stream().anyMatch(c -> !transport.hasCountry(c.country_code())))
                    throw new IOException("Incomplete shared country joins");
                return;
            }
            try (var encoded = open(id)) {
                if (encoded == null) throw new IOException("Prepare capital dataset first");
                byte[] raw;
                try (var input = new GZIPInputStream(encoded)) {
                    // Reading one byte past the limit lets an oversized payload be detected
                    // without reading the whole stream.
                    raw = input.readNBytes(64_000_001);
                }
                // HexFormat.of() produces lowercase hex, so the id must be the 64-character
                // lowercase digest of the decompressed bytes.
                if (raw.length > 64_000_000 || !HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(raw)).equals(id))
                    throw new IOException("Capital payload identity mismatch");
                var json = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.get("format_version").getAsInt() != 1) throw new IOException("Unsupported capital dataset");
                var gson = new Gson();
                capitals = List.of(gson.fromJson(json.get("capitals"), CapitalLocation[].class));
                var map = new HashMap<String, CountryBoundary>();
                for (var c : json.getAsJsonArray("countries")) {
                    var o = c.getAsJsonObject();
                    map.put(o.get("code").getAsString(),
                            new CountryBoundary(gson.fromJson(o.get("polygons"), double[][][].class)));
                }
                countries = Map.copyOf(map);
                if (capitals.stream().map(CapitalLocation::id).distinct().count() != capitals.size()
                        || capitals.stream().anyMatch(c -> !countries.containsKey(c.country_code())))
                    throw new IOException("Incomplete country joins");
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load capital/country geography", error);
        }
    }

    /**
     * The id-specific resource is tried first, then the unversioned file; the hash check still
     * ties whichever one is read to the id.
     */
    private static InputStream open(String id) {
        var versioned = CapitalDataset.class.getResourceAsStream(
                "/garsavex/capitals/" + id + "/capitals.json.gz");
        return versioned != null ? versioned
                : CapitalDataset.class.getResourceAsStream("/garsavex/capitals/capitals.json.gz");
    }

    public static CapitalDataset require(String id) { return DATA.computeIfAbsent(id, CapitalDataset::new); }
    public List<CapitalLocation> capitals() { return capitals; }
    public CountryBoundary country(String code) {
        // In resource mode an unknown code fails with a NullPointerException whose message names
        // the code.
        return transport == null ? Objects.requireNonNull(countries.get(code), "Unknown country " + code)
                : transport.country(code);
    }
}
