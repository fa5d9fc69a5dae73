/*
 * Looks up a capital's urban area in a bundled JSON table and turns it into a footprint radius in
 * blocks, and derives a preferred build depth from an envelope radius. The table is read once, on
 * first use, and accepted only when its size and SHA-256 digest match the constants.
 */
package garsavex.worldgen.structures;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Converts capital urban areas from a verified bundled table into native
 * footprint radii and preferred build depths.
 */
final class CapitalUrbanSize {
    private static final String RESOURCE = "/garsavex/capital-urban-size/areas-v1.json";
    private static final String SHA256 =
            "6f2102f997285961165fbdb8101be47930fce82d7edf1285c58686872b23a320";
    private static final int MAX_BYTES = 16384;
    private static final int MIN_NATIVE_RADIUS = 40;

    private CapitalUrbanSize() {}

    static OptionalInt radius(String capitalId, double scale,
            VillageFootprintPolicy policy) {
        Double area = Data.AREAS.get(capitalId);
        if (area == null) return OptionalInt.empty();
        // Radius of a circle with the same area: 100 km² gives sqrt(100 / π) ≈ 5.64 km, which at
        // scale 40 is about 141 blocks.
        double kilometres = Math.sqrt(area / Math.PI);
        double blocks = kilometres * 1000.0 / scale;
        // Math.clamp throws when policy.reserveRadius() - 10 is below 40, so the reserve radius
        // must be at least 50; unknown ids return empty before this point.
        return OptionalInt.of(Math.clamp(Math.round(blocks),
                MIN_NATIVE_RADIUS, policy.reserveRadius() - 10));
    }

    static int preferredDepth(int envelopeRadius, boolean protectedTerrain) {
        // Depth grows by one per 8 blocks of radius past 24, rounding up: radius 40 gives 1 + 2 =
        // 3, radius 60 gives 1 + 5 = 6. Radii of 16 or less give 0 or below.
        int ordinary = 1 + Math.ceilDiv(envelopeRadius - 24, 8);
        // Protected terrain allows up to 7; otherwise the cap is 5 above radius 56 and 4 at or
        // below it, so radius 60 ends at 5.
        int maximum = protectedTerrain ? 7 : envelopeRadius > 56 ? 5 : 4;
        return Math.min(ordinary, maximum);
    }

    /**
     * The nested holder defers loading until AREAS is first read; a load failure surfaces as a
     * class initialization error at that access.
     */
    private static class Data {
        private static final Map<String, Double> AREAS = load();

        private static Map<String, Double> load() {
            try (InputStream stream = CapitalUrbanSize.class
                    .getResourceAsStream(RESOURCE)) {
                if (stream == null) throw new IOException("Missing capital urban sizes");
                // Reading one byte past MAX_BYTES lets an oversized resource be detected instead
                // of silently truncated.
                byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                if (bytes.length > MAX_BYTES || !SHA256.equals(
                        HexFormat.of().formatHex(digest))) {
                    throw new IOException("Unexpected capital urban size data");
                }
                JsonObject root = JsonParser.parseString(
                        new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject values = root.getAsJsonObject("areas_km2");
                HashMap<String, Double> areas = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                    double area = entry.getValue().getAsDouble();
                    // Zero, negative, NaN or infinite areas fail the whole load rather than being
                    // skipped.
                    if (!Double.isFinite(area) || area <= 0) {
                        throw new IOException("Invalid urban area for "
                                + entry.getKey());
                    }
                    areas.put(entry.getKey(), area);
                }
                return Map.copyOf(areas);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
