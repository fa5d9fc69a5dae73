/*
 * Answers two yes/no questions per river reach ID: whether the reach is lowland and whether it
 * meets the ocean at sea level. Both come from bit sets in a checksummed gzip resource, which the
 * lazy holder loads on the first query of either kind.
 */
package garsavex.worldgen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

/** Saved per-reach RiverATLAS flags for lowland reaches and reaches that meet the ocean at sea level. */
final class RiverOceanPolicy {
    private static final String RESOURCE = "/garsavex/river-policy/ocean-reaches-v1.bin";
    private static final String SHA256 =
            "5ca81f7428aca75ec050e5bb67cbd7886bdf50ec30d74790c8de3e3f630927c6";
    private static final int REACH_COUNT = 872_287;
    /**
     * One bit per reach rounded up to whole bytes: 872,287 reaches need 109,036 bytes.
     */
    private static final int SET_BYTES = (REACH_COUNT + 7) / 8;
    private static final class Holder {
        static final Flags FLAGS = load();
    }

    private record Flags(BitSet lowlands, BitSet ocean) {}

    private RiverOceanPolicy() {}

    static boolean lowland(int id) {
        return Holder.FLAGS.lowlands.get(checkFeature(id));
    }

    static boolean connectsToOceanAtSeaLevel(int id) {
        return Holder.FLAGS.ocean.get(checkFeature(id));
    }

    /**
     * IDs are one-based from 1 to 872,287; anything else throws, and the bit index is the ID minus
     * one.
     */
    private static int checkFeature(int id) {
        if (id < 1 || id > REACH_COUNT)
            throw new IllegalArgumentException("Unexpected RiverATLAS feature ID");
        return id - 1;
    }

    private static Flags load() {
        try (InputStream embedded = RiverOceanPolicy.class.getResourceAsStream(RESOURCE)) {
            if (embedded == null) throw new IOException("Missing " + RESOURCE);
            // Reads at most 200,001 bytes and checks their SHA-256 before decompressing.
            byte[] compressed = embedded.readNBytes(200_001);
            String actual = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(compressed));
            if (!SHA256.equals(actual)) throw new IOException("Ocean river policy checksum differs");
            try (DataInputStream input = new DataInputStream(
                    new GZIPInputStream(new ByteArrayInputStream(compressed)))) {
                if (input.readInt() != 0x56524F31 || input.readInt() != REACH_COUNT)
                    throw new IOException("Ocean river policy header differs");
                byte[] lowlands = input.readNBytes(SET_BYTES);
                byte[] ocean = input.readNBytes(SET_BYTES);
                // readNBytes returns fewer bytes at end of stream, so short sets fail this length
                // check, as does any byte after the second set.
                if (lowlands.length != SET_BYTES || ocean.length != SET_BYTES || input.read() != -1)
                    throw new IOException("Unexpected ocean river policy length");
                // BitSet.valueOf is little-endian, so reach ID n is bit (n − 1) % 8 of byte (n −
                // 1) / 8.
                return new Flags(BitSet.valueOf(lowlands), BitSet.valueOf(ocean));
            }
        } catch (Exception exception) {
            // Raised inside the holder's initialiser, so the first query fails with
            // ExceptionInInitializerError.
            throw new IllegalStateException("Cannot load saved ocean river policy", exception);
        }
    }
}
