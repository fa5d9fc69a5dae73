/*
 * Loads a gzip-compressed binary table of named grid ranges and a tab-separated catalog that maps
 * entity and variant identifiers to a status, an optional range and a habitat label, then answers
 * point queries against them. load must read the ranges before the catalog, because readCatalog
 * resolves each row's range id against the finished range map. Malformed, duplicate, oversized or
 * trailing input is rejected with an IOException instead of being skipped. Queries turn latitude
 * and longitude into cell coordinates at the stored resolution, then binary-search the range's row
 * list and that row's intervals. The maps are built once at load and only read afterwards.
 */
package garsavex.wildlife;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * Packaged terrestrial wildlife occurrence model.
 *
 * <p>The binary range index stores, for every occupied latitude row, the sorted longitude
 * intervals of the cells that belong to the range.
 */
public final class WildlifeRangeIndex {
    /**
     * ALLOWED comes only from a successful point test; OUT_OF_RANGE doubles as the in-memory
     * status of catalog rows marked "mapped".
     */
    public enum Decision {ALLOWED, OUT_OF_RANGE, UNMAPPED, DISABLED}

    private static final String RESOURCE_ROOT = "/garsavex/wildlife/";
    private static final String CATALOG_HEADER = "entity_id\tvariant_id\tstatus\trange_id\thabitat";
    /**
     * The range stream's first int must equal this value, or load rejects the data.
     */
    private static final int MAGIC = 0x57524731;
    /**
     * A budget shared by every range in one readRanges call: each row's run count is subtracted
     * from it, capping the total intervals held in memory.
     */
    private static final int MAX_INTERVALS = 4_000_000;
    private final Map<String, Species> species;
    private final int cellsPerDegree;

    /**
     * rows holds strictly increasing latitude cell indices; intervals[i] holds the flattened
     * [start, end) longitude pairs for rows[i], sorted and disjoint.
     */
    private record Range(int[] rows, int[][] intervals) {}
    private record Entry(Decision status, Range range, String habitat) {}
    /**
     * ranges is the distinct set of all variant ranges, searched when no variant is given; noMatch
     * is returned when none of them contains the point.
     */
    private record Species(Map<String, Entry> variants, Range[] ranges, Decision noMatch, String habitat) {}

    private WildlifeRangeIndex(Map<String, Species> species, int cellsPerDegree) {
        this.species = species; this.cellsPerDegree = cellsPerDegree;
    }

    public static WildlifeRangeIndex loadDefault() throws IOException {
        try (InputStream catalog = WildlifeRangeIndex.class.getResourceAsStream(RESOURCE_ROOT + "catalog.tsv");
             InputStream ranges = WildlifeRangeIndex.class.getResourceAsStream(RESOURCE_ROOT + "ranges.bin.gz")) {
            // getResourceAsStream yields null for a missing resource; try-with-resources still
            // closes whichever stream did open.
            if (catalog == null || ranges == null) throw new IOException("Missing packaged wildlife catalog or range data");
            return load(catalog, ranges);
        }
    }

    public static WildlifeRangeIndex load(InputStream catalogStream, InputStream rangeStream) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(rangeStream)));
             BufferedReader catalog = new BufferedReader(new InputStreamReader(catalogStream, StandardCharsets.UTF_8))) {
            if (input.readInt() != MAGIC) throw new IOException("Unsupported wildlife range format");
            // Cells per degree, e.g. 4 gives a grid of 720 latitude rows by 1440 longitude
            // columns.
            int resolution = input.readUnsignedShort();
            if (resolution < 1 || resolution > 1000) throw new IOException("Invalid wildlife range resolution");
            Map<String, Range> ranges = readRanges(input, resolution);
            return new WildlifeRangeIndex(readCatalog(catalog, ranges), resolution);
        }
    }

    /**
     * With a variant, only that variant's entry is used, and an unknown variant gives UNMAPPED
     * even for a known entity; without one, a hit in any of the entity's ranges gives ALLOWED.
     */
    public Decision test(String entity, String variant, double lat, double lon) {
        Species value = species.get(entity);
        if (value == null) return Decision.UNMAPPED;
        if (variant != null) {
            Entry exact = value.variants.get(variant);
            if (exact == null) return Decision.UNMAPPED;
            // Unmapped and disabled rows carry no range, so their catalog status is returned
            // unchanged.
            if (exact.range == null) return exact.status;
            return contains(exact.range, lat, lon) ? Decision.ALLOWED : Decision.OUT_OF_RANGE;
        }
        for (Range range : value.ranges) if (contains(range, lat, lon)) return Decision.ALLOWED;
        return value.noMatch;
    }

    /**
     * Unknown entities or variants fall back to "native"; the entity-level value is computed in
     * readCatalog.
     */
    public String habitat(String entity, String variant) {
        Species value = species.get(entity);
        if (value == null) return "native";
        if (variant == null) return value.habitat;
        Entry entry = value.variants.get(variant);
        return entry == null ? "native" : entry.habitat;
    }

    private boolean contains(Range range, double lat, double lon) {
        // A false result here makes test report OUT_OF_RANGE or the species' noMatch.
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || lat < -90 || lat > 90) return false;
        // Java's % keeps the sign, so the result still needs wrapping: 190 becomes -170, -190
        // becomes 170, and -540 becomes -180.
        lon %= 360.0D;
        if (lon < -180) lon += 360.0D;
        else if (lon >= 180) lon -= 360.0D;
        int latCells = 180 * cellsPerDegree;
        int lonCells = 360 * cellsPerDegree;
        // The clamp keeps the edges in the grid: with 4 cells per degree, lat 90 gives 720,
        // clamped to row 719.
        int y = Math.min(latCells - 1, (int) ((lat + 90) * cellsPerDegree));
        int x = Math.min(lonCells - 1, (int) ((lon + 180) * cellsPerDegree));
        int row = Arrays.binarySearch(range.rows, y);
        if (row < 0) return false;
        int[] intervals = range.intervals[row];
        // Binary search over the row's sorted [start, end) longitude intervals.
        int low = 0, high = intervals.length / 2;
        while (low < high) {
            int middle = (low + high) >>> 1;
            int start = intervals[middle * 2];
            int end = intervals[middle * 2 + 1];
            // Narrowing in either direction is valid only because each row's intervals are sorted
            // and disjoint.
            if (x < start) high = middle;
            else if (x >= end) low = middle + 1;
            else return true;
        }
        return false;
    }

    /**
     * Layout: an unsigned short range count, then for each range a UTF id, a row count, and per
     * row its index, its run count and that many start and end ints.
     */
    private static Map<String, Range> readRanges(DataInputStream input, int resolution) throws IOException {
        int count = input.readUnsignedShort();
        if (count > 512) throw new IOException("Too many wildlife ranges");
        HashMap<String, Range> ranges = new HashMap<>();
        int remaining = MAX_INTERVALS;
        for (int range = 0; range < count; range++) {
            String id = input.readUTF();
            int rows = input.readInt();
            // Every row holds at least one run, so more rows than the remaining budget could never
            // fit.
            if (id.isEmpty() || rows <= 0 || rows > 180 * resolution || rows > remaining)
                throw new IOException("Invalid wildlife range: " + id);
            int[] rowIds = new int[rows];
            int[][] intervals = new int[rows][];
            int last = -1;
            for (int row = 0; row < rows; row++) {
                int y = input.readInt();
                int runs = input.readInt();
                // Strictly increasing row indices are required by Arrays.binarySearch in contains.
                if (y <= last || y >= 180 * resolution || runs <= 0 || runs > 180 * resolution || runs > remaining)
                    throw new IOException("Invalid wildlife mask row: " + id);
                last = y; rowIds[row] = y; intervals[row] = new int[runs * 2];
                int previous = -1;
                for (int run = 0; run < runs; run++) {
                    int start = input.readInt(), end = input.readInt();
                    // Rejecting start <= previous also rejects intervals that touch, so adjacent
                    // cells must arrive merged into a single run.
                    if (start <= previous || start >= end || end > 360 * resolution)
                        throw new IOException("Invalid wildlife longitude interval: " + id);
                    intervals[row][run * 2] = start; intervals[row][run * 2 + 1] = end; previous = end;
                }
                remaining -= runs;
            }
            if (ranges.putIfAbsent(id, new Range(rowIds, intervals)) != null)
                throw new IOException("Duplicate wildlife range: " + id);
        }
        // Any byte after the last range rejects the whole file.
        if (input.read() != -1) throw new IOException("Trailing wildlife range data");
        return ranges;
    }

    private static Map<String, Species> readCatalog(BufferedReader input, Map<String, Range> ranges) throws IOException {
        if (!CATALOG_HEADER.equals(input.readLine())) throw new IOException("Invalid wildlife catalog header");
        String line; int rows = 0;
        HashMap<String, Map<String, Entry>> raw = new HashMap<>();
        while ((line = input.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\t", -1);
            // rows counts only non-skipped lines, so the reported number is a data-row count, not
            // a file line number.
            if (++rows > 8192 || fields.length != 5 || !isId(fields[0]) || !fields[4].matches("[a-z_]+"))
                throw new IOException("Invalid wildlife catalog row: " + rows);
            // An empty variant column stores the entry under the entity id itself.
            String id = fields[1].isEmpty() ? fields[0] : fields[1];
            if (!isId(id)) throw new IOException("Invalid wildlife variant identifier: " + id);
            Decision status = switch (fields[2]) {
                case "mapped" -> Decision.OUT_OF_RANGE;
                case "unmapped" -> Decision.UNMAPPED;
                case "disabled" -> Decision.DISABLED;
                default -> throw new IOException("Unknown wildlife catalog status: " + fields[2]);
            };
            Range range = ranges.get(fields[3]);
            // Mapped rows need a range id found in the binary data; other statuses must leave the
            // column empty.
            if ((status == Decision.OUT_OF_RANGE && range == null) || (status != Decision.OUT_OF_RANGE && !fields[3].isEmpty()))
                throw new IOException("Missing or unexpected wildlife range: " + fields[3]);
            Entry entry = new Entry(status, range, fields[4]);
            if (raw.computeIfAbsent(fields[0], ignored -> new HashMap<>()).putIfAbsent(id, entry) != null)
                throw new IOException("Duplicate wildlife variant: " + fields[0] + " " + id);
        }
        HashMap<String, Species> result = new HashMap<>();
        raw.forEach((entity, variants) -> {
            // Record equality compares the array fields by reference, so distinct removes only
            // variants that share one range object from the map.
            Range[] entityRanges = variants.values().stream().map(Entry::range).filter(Objects::nonNull)
                    .distinct().toArray(Range[]::new);
            // Without ranges, noMatch becomes UNMAPPED if any variant is unmapped, and DISABLED
            // only when every variant is disabled.
            Decision noMatch = entityRanges.length > 0 ? Decision.OUT_OF_RANGE : Decision.DISABLED;
            String habitat = null;
            for (Entry value : variants.values()) {
                if (entityRanges.length == 0 && value.status == Decision.UNMAPPED) noMatch = Decision.UNMAPPED;
                // Only ranged variants count: one shared label is kept, while any disagreement
                // settles on "native" whatever the iteration order.
                if (value.range != null) habitat = habitat == null || habitat.equals(value.habitat) ? value.habitat : "native";
            }
            result.put(entity, new Species(Map.copyOf(variants), entityRanges, noMatch, habitat == null ? "native" : habitat));
        });
        return Map.copyOf(result);
    }

    /**
     * Requires a lowercase namespace:path form; the path part, unlike the namespace, may also
     * contain '/'.
     */
    private static boolean isId(String value) {
        return value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }
}
