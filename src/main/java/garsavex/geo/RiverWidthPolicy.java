/*
 * Loads two byte tables once per integer scale, giving a selection action for every river reach
 * and every lake. Loading first checks a hashed manifest, then each gzip table's SHA-256 and
 * header. apply() looks up the action for a hydrology sample and, away from the coast, keeps the
 * sample, shifts its distance or replaces it with EMPTY. require() checks that the tables belong
 * to the hydrology id in use.
 */
package garsavex.geo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavex.config.GarsaVexConfig;
import garsavex.util.MathUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/** Exact stored selection policy decoupling a river corridor from its snapped width. */
public final class RiverWidthPolicy {
    private static final String ROOT = "/garsavex/river-policy/";
    private static final String MANIFEST_SHA256 =
        "d1ece919f6d549fe880b8c226d83a56917049c24d5ce5ed819b8a491e89f7ac4";
    /**
     * Keyed by scale cast to int, so fractional scales share the policy of their truncated value;
     * a load that throws leaves no entry, so later calls retry.
     */
    private static final ConcurrentHashMap<Integer, RiverWidthPolicy> POLICIES = new ConcurrentHashMap<>();
    private static final GeographicHydrology.Sample EMPTY = new GeographicHydrology.Sample(0, -8191.0, 0, 0, 0.0);

    private final String identity;
    private final byte[] reaches;
    private final byte[] lakes;
    private RiverWidthPolicy(String identity, byte[] reaches, byte[] lakes) {
        this.identity = identity;
        this.reaches = reaches;
        this.lakes = lakes;
    }

    /**
     * computeIfAbsent loads each scale at most once while loading succeeds; a mismatching
     * hydrology_id is rejected on every call, not just the first.
     */
    public static RiverWidthPolicy require(String hydrologyId, double scale) {
        RiverWidthPolicy policy = POLICIES.computeIfAbsent((int) scale, RiverWidthPolicy::load);
        if (!policy.identity.equals(hydrologyId)) {
            throw new IllegalArgumentException("Freshwater selection does not match saved hydrology");
        }
        return policy;
    }

    static GeographicHydrology.Sample apply(GarsaVexConfig config, int x, int z,
                                            GeographicHydrology.Sample authoritative) {
        // Samples pass through unchanged for hydrology versions below 2 and for kinds outside 1 to
        // 3.
        if (config.hydrologyVersion() < 2 || authoritative.kind() < 1 || authoritative.kind() > 3) {
            return authoritative;
        }
        RiverWidthPolicy policy = require(config.hydrologyId(), config.scale());
        // Kind 1 indexes the reach table by feature; kinds 2 and 3 index the lake table by the
        // negated feature, so lake feature −1 reads lakes[0].
        int action = authoritative.kind() == 1
            ? action(policy.reaches, authoritative.feature())
            : action(policy.lakes, -authoritative.feature());
        // Action 1 keeps the sample, as do cells outside the geography or within a signed coast
        // distance of 20.
        if (action == 1) return authoritative;

        EarthGeoData geography = EarthGeoData.require(config);
        if (!geography.contains(x, z)) return authoritative;
        double shoreline = geography.signedCoastDistanceAtCell(x, z);
        if (shoreline <= 20.0D) return authoritative;
        // Blends over the 8 units past the threshold; for example, shoreline 24 passes 0.5 to
        // smoothstep.
        double transition = MathUtils.smoothstep((shoreline - 20.0D) / 8.0D);
        // Action 0 lowers distance by up to 32 and returns EMPTY only when transition is exactly
        // 1.0.
        if (action == 0) {
            if (transition == 1.0D) return EMPTY;
            return new GeographicHydrology.Sample(authoritative.feature(),
                authoritative.distance() - 32.0D * transition, authoritative.kind(),
                authoritative.depth(), authoritative.head());
        }
        // Reach actions 2 to 255 shift distance by (action − 1) / 16 scaled by transition; for
        // example, action 33 at transition 1.0 adds 2.0.
        return new GeographicHydrology.Sample(authoritative.feature(),
            authoritative.distance() + transition * (action - 1) / 16.0D, authoritative.kind(),
            authoritative.depth(), authoritative.head());
    }

    /**
     * Feature ids are 1-based, and zero, negative or too-large ids fail. Bytes are read unsigned,
     * so 0xFF gives 255.
     */
    private static int action(byte[] table, int feature) {
        if (feature <= 0 || feature > table.length) {
            throw new IllegalStateException("Freshwater feature outside its saved selection table");
        }
        return Byte.toUnsignedInt(table[feature - 1]);
    }

    /**
     * Every failure, including the explicit ones, is rethrown as an IllegalStateException naming
     * the scale.
     */
    private static RiverWidthPolicy load(int scale) {
        try (InputStream manifestStream = RiverWidthPolicy.class.getResourceAsStream(ROOT + "metadata.json")) {
            if (manifestStream == null) throw new IllegalStateException("Missing river policy manifest");
            // Reading one byte past the 16,000 limit detects an oversized manifest.
            byte[] manifestBytes = manifestStream.readNBytes(16_001);
            if (manifestBytes.length > 16_000 || !sha256(manifestBytes).equals(MANIFEST_SHA256)) {
                throw new IllegalStateException("Freshwater policy manifest failed its identity check");
            }
            JsonObject manifest = JsonParser.parseString(new String(manifestBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (manifest.get("format_version").getAsInt() != 2) {
                throw new IllegalStateException("Unsupported freshwater policy manifest");
            }
            JsonObject entry = null;
            // If several entries share the scale, the last one wins.
            for (JsonElement element : manifest.getAsJsonArray("scales")) {
                JsonObject object = element.getAsJsonObject();
                if (object.get("scale").getAsInt() == scale) entry = object;
            }
            if (entry == null) throw new IllegalStateException("Missing river policy for scale " + scale);
            // Reach and lake tables each need their own magic and radius in the header, and their
            // counts come from the manifest.
            byte[] reaches = readTable(entry.get("file").getAsString(),
                entry.get("sha256").getAsString(), 0x56525731, scale, 24,
                manifest.get("reach_count").getAsInt());
            byte[] lakes = readTable(entry.get("lake_file").getAsString(),
                entry.get("lake_sha256").getAsString(), 0x564C4B31, scale, 20,
                manifest.get("lake_count").getAsInt());
            // Lake actions may only be 0 or 1, so apply() never shifts lake distances.
            for (byte lake : lakes) {
                if (lake != 0 && lake != 1) throw new IllegalStateException("Invalid lake selection action");
            }
            return new RiverWidthPolicy(entry.get("hydrology_id").getAsString(), reaches, lakes);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load freshwater selection for scale 1:" + scale, exception);
        }
    }

    /**
     * The count must be 1 to 2,000,000, and the gzip file at most 2,000,000 bytes with the given
     * SHA-256. After decompression come four header ints (magic, scale, radius, count), then
     * exactly expectedCount action bytes.
     */
    private static byte[] readTable(String file, String sha, int magic, int scale, int radius, int expectedCount)
        throws Exception {
        if (expectedCount <= 0 || expectedCount > 2_000_000) {
            throw new IllegalStateException("Invalid freshwater feature count");
        }
        try (InputStream compressed = RiverWidthPolicy.class.getResourceAsStream(ROOT + file)) {
            if (compressed == null) throw new IllegalStateException("Missing freshwater table " + file);
            byte[] compressedBytes = compressed.readNBytes(2_000_001);
            if (compressedBytes.length > 2_000_000 || !sha256(compressedBytes).equals(sha)) {
                throw new IllegalStateException("Freshwater table failed its identity check");
            }
            try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(compressedBytes)))) {
                if (input.readInt() != magic || input.readInt() != scale || input.readInt() != radius
                    || input.readInt() != expectedCount) {
                    throw new IllegalStateException("Unexpected freshwater table header");
                }
                byte[] value = input.readNBytes(expectedCount);
                // read() returning -1 confirms nothing follows the table.
                if (value.length != expectedCount || input.read() != -1) {
                    throw new IllegalStateException("Incomplete freshwater table");
                }
                return value;
            }
        }
    }

    /**
     * Lowercase hex, matching the manifest digests.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
