/*
 * Holds a spatial index of country areas and answers whether a latitude/longitude rectangle lies
 * inside allowed countries or macroregions. The index is loaded once, lazily in Holder, from a
 * bundled JSON resource that must be at most 65536 bytes and match a fixed SHA-256 digest. Each
 * area is filed under every 5-degree grid cell its envelope touches, including
 * antimeridian-shifted copies. A query looks up the cell of the rectangle's centre and discards
 * areas whose envelope does not cover the rectangle. It then passes the exact test to the country
 * polygons supplied by the caller.
 */
package garsavex.worldgen.structures;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Authenticated, bounded macroregion index evaluated against real polygons. */
public final class GeographicStructureRegions {
    private static final String RESOURCE = "/garsavex/structure-policy/regions-v1.json";
    private static final String SHA256 =
        "dabdc2d2f619447f8dcf5ad2e37d69495bba6673b484f7c547e9ed7f7a5aaf61";
    /**
     * The grid uses 5-degree cells: 72 columns cover 360 degrees of longitude and 36 rows cover
     * 180 degrees of latitude.
     */
    private static final int CELL_DEGREES = 5;
    private static final int WIDTH = 72;
    private static final int HEIGHT = 36;
    public static final String CENTRAL_AMERICA = "central_america";
    public static final String SOUTH_AMERICA = "south_america";
    public static final String SUB_SAHARAN_AFRICA = "sub_saharan_africa";
    /**
     * These are the only macroregion names the index may use; knownRegion accepts them alongside
     * country codes.
     */
    private static final Set<String> MACROS = Set.of(
        CENTRAL_AMERICA, SOUTH_AMERICA, SUB_SAHARAN_AFRICA);

    /**
     * Describes which polygons of one country belong to a macroregion: all selects every polygon,
     * otherwise selected holds the chosen polygon ordinals.
     */
    private record Parts(boolean all, BitSet selected) {
        boolean includes(int polygon) {
            return all || selected.get(polygon);
        }
    }

    private record Area(String code, Rectangle bounds, Map<String, Parts> regions) {
    }

    record Rectangle(double west, double south, double east, double north) {
        /**
         * Non-finite values and zero or inverted extents throw, so a rectangle never wraps the
         * antimeridian itself.
         */
        Rectangle {
            if (!Double.isFinite(west) || !Double.isFinite(south)
                || !Double.isFinite(east) || !Double.isFinite(north)
                || west >= east || south >= north) {
                throw new IllegalArgumentException("Invalid structure region envelope");
            }
        }

        /**
         * Latitude must fit directly. Longitude is retried with the other rectangle shifted by
         * -360, 0 and +360; for example, an envelope of 170..190 covers -175..-170 after the +360
         * shift.
         */
        boolean covers(Rectangle other) {
            if (other.south < south || other.north > north) {
                return false;
            }
            for (int shift = -360; shift <= 360; shift += 360) {
                if (other.west + shift >= west && other.east + shift <= east) {
                    return true;
                }
            }
            return false;
        }
    }

    private record Catalog(
        Set<String> countryDatasets, Set<String> codes, Map<Integer, List<Area>> cells
    ) {
    }

    /**
     * Reading is deferred until first use of the catalog. A failure in readCatalog surfaces as
     * ExceptionInInitializerError on that first access.
     */
    private static final class Holder {
        private static final Catalog V1 = readCatalog();
    }

    private GeographicStructureRegions() {
    }

    public static boolean knownRegion(String name) {
        return MACROS.contains(name) || Holder.V1.codes.contains(name);
    }

    public static boolean supportsCountryDataset(String id) {
        return Holder.V1.countryDatasets.contains(id);
    }

    /**
     * Throws rather than returning false when the dataset is not among the catalog's country
     * datasets.
     */
    static boolean contains(String datasetId, List<String> allowed, Rectangle bounds) {
        if (!supportsCountryDataset(datasetId)) {
            throw new IllegalArgumentException(
                "Geographic structure policy 1 needs the shipped country polygons");
        }
        return contains(allowed, bounds, code -> CapitalDataset.require(datasetId).country(code));
    }

    static boolean contains(
        List<String> allowed, Rectangle bounds, Function<String, CountryBoundary> polygons
    ) {
        // An empty allow-list, or bounds outside -180..180 longitude or -90..90 latitude, never
        // match.
        if (allowed.isEmpty() || bounds.west < -180.0 || bounds.east > 180.0
            || bounds.south < -90.0 || bounds.north > 90.0) {
            return false;
        }
        double latitude = (bounds.south + bounds.north) * 0.5;
        double longitude = (bounds.west + bounds.east) * 0.5;
        // Looking up only the centre's cell is enough. Any area whose envelope covers the
        // rectangle also covers its centre, and addArea filed that area under the centre's cell.
        for (Area area : Holder.V1.cells.getOrDefault(cell(longitude, latitude), List.of())) {
            if (!area.bounds.covers(bounds)) {
                continue;
            }
            // Polygons are evaluated only after the area envelope covers the bounds.
            if (allowed.contains(area.code)) {
                // A country allowed by its own code is tested as a whole. If that test fails, its
                // macroregion parts are skipped, since they only select from the same polygons.
                if (polygons.apply(area.code).containsRectangle(
                    bounds.west, bounds.south, bounds.east, bounds.north)) {
                    return true;
                }
                continue;
            }
            // Otherwise each allowed name is tried as a macroregion, restricting the polygon test
            // to that country's listed polygons. Names the area does not carry are ignored.
            for (String region : allowed) {
                Parts parts = area.regions.get(region);
                if (parts != null && polygons.apply(area.code).containsRectangle(
                    bounds.west, bounds.south, bounds.east, bounds.north, parts::includes)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int cell(double longitude, double latitude) {
        // Clamping places longitude 180 and latitude 90 in the last column and row. For example,
        // longitude -73.5 and latitude 40.7 give column 21, row 26 and index 1893.
        int x = Math.clamp((int) Math.floor((longitude + 180.0) / CELL_DEGREES), 0, WIDTH - 1);
        int z = Math.clamp((int) Math.floor((latitude + 90.0) / CELL_DEGREES), 0, HEIGHT - 1);
        return x + z * WIDTH;
    }

    private static Catalog readCatalog() {
        try (InputStream stream = GeographicStructureRegions.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IOException("Missing geographic structure region index");
            }
            // Reading at most 65537 bytes bounds memory while still detecting a file longer than
            // 65536 bytes.
            byte[] bytes = stream.readNBytes(65537);
            // HexFormat.of() produces lowercase hex, which is compared to the stored digest as an
            // exact string.
            if (bytes.length > 65536 || !SHA256.equals(HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes)))) {
                throw new IOException("Geographic structure region index identity mismatch");
            }
            JsonObject root = JsonParser.parseString(
                new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("format_version").getAsInt() != 1) {
                throw new IOException("Unsupported region index version");
            }
            HashSet<String> datasets = new HashSet<>();
            root.getAsJsonArray("country_datasets").forEach(value -> datasets.add(value.getAsString()));
            JsonObject countries = root.getAsJsonObject("countries");
            HashMap<Integer, List<Area>> cells = new HashMap<>();
            // Every key of countries becomes both a known region code and an indexed area.
            for (Map.Entry<String, JsonElement> entry : countries.entrySet()) {
                addArea(cells, parseArea(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
            // After all areas are added, the cell lists and the other catalog collections are
            // frozen as unmodifiable copies.
            cells.replaceAll((key, values) -> List.copyOf(values));
            return new Catalog(Set.copyOf(datasets), Set.copyOf(countries.keySet()), Map.copyOf(cells));
        } catch (IOException | NoSuchAlgorithmException failure) {
            throw new IllegalStateException("Could not authenticate geographic structure regions", failure);
        }
    }

    /**
     * Bounds are read in the order west, south, east, north. A null region value selects every
     * polygon; otherwise a list must hold ordinals from 0 to polygon_count - 1, or loading fails.
     */
    private static Area parseArea(String code, JsonObject row) throws IOException {
        JsonArray values = row.getAsJsonArray("bounds");
        Rectangle bounds = new Rectangle(values.get(0).getAsDouble(), values.get(1).getAsDouble(),
            values.get(2).getAsDouble(), values.get(3).getAsDouble());
        int polygonCount = row.get("polygon_count").getAsInt();
        HashMap<String, Parts> regions = new HashMap<>();
        for (Map.Entry<String, JsonElement> region : row.getAsJsonObject("regions").entrySet()) {
            // An unknown macroregion name fails the whole load.
            if (!MACROS.contains(region.getKey())) {
                throw new IOException("Unknown geographic macroregion");
            }
            BitSet selected = new BitSet();
            boolean all = region.getValue().isJsonNull();
            if (!all) {
                for (JsonElement ordinal : region.getValue().getAsJsonArray()) {
                    int polygon = ordinal.getAsInt();
                    if (polygon < 0 || polygon >= polygonCount) {
                        throw new IOException("Unknown geographic polygon ordinal");
                    }
                    selected.set(polygon);
                }
            }
            regions.put(region.getKey(), new Parts(all, selected));
        }
        return new Area(code, bounds, Map.copyOf(regions));
    }

    /**
     * Example: an envelope of 170..190 fills columns 70..71 at shift 0 and columns 0..2 at shift
     * -360, where it is clamped to -180..-170. At shift +360 it clamps to west 530 and east 180,
     * and is skipped.
     */
    private static void addArea(Map<Integer, List<Area>> cells, Area area) {
        // Index the envelope at each antimeridian shift, clamped to the map.
        for (int shift = -360; shift <= 360; shift += 360) {
            double west = Math.max(-180.0, area.bounds.west + shift);
            double east = Math.min(180.0, area.bounds.east + shift);
            if (west > east) {
                continue;
            }
            int min = cell(west, area.bounds.south);
            int max = cell(east, area.bounds.north);
            // Row and column ranges come from the two corner cells, because a cell index is column
            // + row * WIDTH.
            for (int z = min / WIDTH; z <= max / WIDTH; z++) {
                for (int x = min % WIDTH; x <= max % WIDTH; x++) {
                    List<Area> rows = cells.computeIfAbsent(x + z * WIDTH, ignored -> new ArrayList<>());
                    // Stops an area from being listed twice in one cell when two shifts reach the
                    // same cell.
                    if (!rows.contains(area)) {
                        rows.add(area);
                    }
                }
            }
        }
    }
}
