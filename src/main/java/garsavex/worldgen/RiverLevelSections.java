/*
 * Holds checksummed tables that link river reaches to level sections, each a quarter-block head
 * and five longitude/latitude stations, for three fixed map scales. forScale returns a scale's
 * table, loading it on first use, and section confirms that a reach's section matches a requested
 * head. supportedHead maps the stations to blocks, reads the terrain at each, and accepts a head
 * only if the ground is flat enough and the head sits just above the datum. supportsChannel then
 * tests a column's depth against that head.
 */
package garsavex.worldgen;

import garsavex.geo.BlockCoordinate;
import garsavex.geo.CoordinateMapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

/** Saved river reach sections, each with a quarter-block head and five sampled stations. */
final class RiverLevelSections {
    private static final int REACH_COUNT = 872_287;
    private static final int STATIONS = 5;
    private static final int CHANNEL_DEPTH = 6;
    private static final int MAX_RELIEF = 8;
    private static final int MAX_DATUM_LIFT = 11;
    static final int UNSUITABLE = Integer.MIN_VALUE;

    /**
     * selections is indexed by reach ID minus one and holds a zero-based section or −1;
     * coordinates holds ten micro-degree ints per section, longitude before latitude.
     */
    private final int[] selections;
    private final short[] quarterHeads;
    private final int[] coordinates;

    private RiverLevelSections(int[] selections, short[] quarterHeads, int[] coordinates) {
        this.selections = selections;
        this.quarterHeads = quarterHeads;
        this.coordinates = coordinates;
    }

    private static final class Scale217 {
        /**
         * Each holder is initialised only when forScale first touches it, so only used scales
         * load, and class initialisation runs the load once even with concurrent callers.
         */
        static final RiverLevelSections SECTIONS = RiverLevelSections.load(217, "28d84f245170a209864dcb638d4dc0c4d373f29bac618f6b76fedd94616c11bf");
    }

    private static final class Scale326 {
        static final RiverLevelSections SECTIONS = RiverLevelSections.load(326, "f1b37f8add69c0b023516be7e49948f10c17f4314ae4b1f972757effb11f9840");
    }

    private static final class Scale543 {
        static final RiverLevelSections SECTIONS = RiverLevelSections.load(543, "b7d12f175a366fd22b94f2432aee50d565afd4793c672dc161ee2710ceee61e7");
    }

    static RiverLevelSections forScale(double scale) {
        // Scales must match exactly; any other value is rejected.
        if (scale == 217.0) return Scale217.SECTIONS;
        if (scale == 326.0) return Scale326.SECTIONS;
        if (scale == 543.0) return Scale543.SECTIONS;
        throw new IllegalArgumentException("Unsupported river section scale");
    }

    int section(int feature, double datumHead) {
        int section = selections[feature - 1];
        // Heads are stored in quarter blocks, so a datum head of 12.25 must find 49; a reach
        // without a section, or with another head, yields −1.
        return section >= 0 && quarterHeads[section] == datumHead * 4.0
                ? section
                : -1;
    }

    int supportedHead(int section, CoordinateMapper mapper, ApprovedTerrainQuery terrain) {
        int[] elevations = new int[STATIONS];
        int first = section * STATIONS * 2;
        int lastX = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        int lastElevation = 0;
        for (int station = 0; station < STATIONS; station++) {
            double longitude = coordinates[first + station * 2] / 1_000_000.0;
            double latitude = coordinates[first + station * 2 + 1] / 1_000_000.0;
            BlockCoordinate coordinate = mapper.geoToBlock(latitude, longitude);
            int x = coordinate.blockX();
            int z = coordinate.blockZ();
            // Consecutive stations that map to the same block reuse the previous terrain reading.
            if (x != lastX || z != lastZ) {
                lastElevation = terrain.solidFirstAir(x, z);
                lastX = x;
                lastZ = z;
            }
            elevations[station] = lastElevation;
        }
        // The datum is the quarter head rounded up to a whole block: 49 gives 13, −5 gives −1.
        return supportedHead((int) Math.ceil(quarterHeads[section] / 4.0), elevations);
    }

    static int supportedHead(int datum, int[] elevations) {
        // Sorts the caller's array in place and expects five elevations, so indices 0, 2 and 4 are
        // lowest, median and highest.
        Arrays.sort(elevations);
        int lowest = elevations[0];
        int median = elevations[2];
        int highest = elevations[4];
        // Elevations 70, 72, 73, 75, 77 give min(73 − 6, 70 − 3) = 67; relief 7 is within 8, so
        // with datum 60 the head 67 lies in 60..71 and is returned.
        int head = Math.min(median - CHANNEL_DEPTH, lowest - (CHANNEL_DEPTH - 3));
        return highest - lowest <= MAX_RELIEF
                && head >= datum && head <= datum + MAX_DATUM_LIFT
                ? head
                : UNSUITABLE;
    }

    static boolean supportsChannel(int columnTop, int head) {
        int depth = columnTop - head;
        // The column top must be 2 to 14 blocks above the head, inclusive.
        return depth >= 2 && depth <= 14;
    }

    private static RiverLevelSections load(int scale, String expectedHash) {
        String path = "/garsavex/river-policy/level-reaches-" + scale + "-v1.bin";
        try (InputStream input = RiverLevelSections.class.getResourceAsStream(path)) {
            if (input == null) throw new IOException("Missing " + path);
            // At most 3,000,001 bytes are read, and their SHA-256 is checked before anything is
            // decompressed.
            byte[] data = input.readNBytes(3_000_001);
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            if (!expectedHash.equals(hash)) throw new IOException("Incorrect river section checksum");
            try (DataInputStream compressed = new DataInputStream(
                    new GZIPInputStream(new ByteArrayInputStream(data)))) {
                // The header must carry the format tag, the requested scale and the fixed reach
                // count.
                if (compressed.readInt() != 0x56524C31 || compressed.readInt() != scale
                        || compressed.readInt() != REACH_COUNT) throw new IOException("Incorrect river section header");
                int sectionCount = compressed.readInt();
                if (sectionCount <= 0 || sectionCount > 100_000) throw new IOException("Incorrect river section count");
                int[] selections = new int[REACH_COUNT];
                for (int index = 0; index < selections.length; index++) {
                    int section = compressed.readInt();
                    // Membership 0 means no section and becomes −1; 1..sectionCount become
                    // zero-based indices.
                    if (section < 0 || section > sectionCount) throw new IOException("Incorrect river section membership");
                    selections[index] = section - 1;
                }
                short[] quarterHeads = new short[sectionCount];
                int[] coordinates = new int[sectionCount * STATIONS * 2];
                for (int section = 0; section < sectionCount; section++) {
                    // Each section record is a short quarter head followed by five
                    // longitude/latitude int pairs.
                    quarterHeads[section] = compressed.readShort();
                    for (int station = 0; station < STATIONS * 2; station++)
                        coordinates[section * STATIONS * 2 + station] = compressed.readInt();
                }
                if (compressed.read() != -1) throw new IOException("Unexpected river section data");
                return new RiverLevelSections(selections, quarterHeads, coordinates);
            }
        } catch (Exception exception) {
            // Thrown from a holder's static initialiser, so the first access sees it wrapped in
            // ExceptionInInitializerError and later accesses fail with NoClassDefFoundError.
            throw new IllegalStateException("Cannot load saved river sections at 1:" + scale, exception);
        }
    }
}
