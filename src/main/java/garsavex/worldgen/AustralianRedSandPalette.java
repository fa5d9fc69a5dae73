package garsavex.worldgen;

import garsavex.geo.CoordinateMapper;
import garsavex.geo.GeoCoordinate;

/** Pure predicate for the full-coverage Australian red sand replacement. */
public final class AustralianRedSandPalette {
    /**
     * Columns exactly this far from the coast are still protected, because the check uses "<=".
     */
    public static final double PROTECTED_COAST_BLOCKS = 64.0D;

    private AustralianRedSandPalette() {}

    /** Fractional ecosystem contributors sampled for one column. */
    public record Habitat(double desert, double xeric, double tree, double cropland, double built,
                          double water, double ice, double wetland, double mangrove) {
        public Habitat {
            // Each field must lie in [0, 1]. NaN and infinities are rejected because
            // Double.isFinite is false for them.
            for (double value : new double[] {desert, xeric, tree, cropland, built, water, ice, wetland, mangrove}) {
                if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
                    throw new IllegalArgumentException("Expected finite fractional habitat fields");
                }
            }
        }
    }

    public record Rectangle(double west, double south, double east, double north) {}

    /** Geographic bounds of the one horizontal column represented by a surface-rule decision. */
    public static Rectangle columnRectangle(CoordinateMapper mapper, int x, int z) {
        GeoCoordinate nw = mapper.blockToGeo(x, z);
        // Long arithmetic keeps x + 1 from overflowing at Integer.MAX_VALUE. The two corners span
        // exactly one block.
        GeoCoordinate se = mapper.blockToGeo(x + 1L, z + 1L);
        return new Rectangle(nw.longitude(), se.latitude(), se.longitude(), nw.latitude());
    }

    /**
     * A true result authorizes only RED_SAND replacement of an otherwise selected SAND result.
     * Fail closed for any ambiguous input, protected or watered gap, or weak habitat witness.
     */
    public static boolean eligible(boolean fullCoverage, boolean mappedLand, boolean australianTerritory,
                                   double coastDistance, boolean hydrologyInfluenced,
                                   boolean existingDesertDecision, Habitat habitat) {
        // A NaN or infinite coast distance fails here instead of slipping through the comparison.
        if (!fullCoverage || !mappedLand || !australianTerritory || !Double.isFinite(coastDistance)
                || coastDistance <= PROTECTED_COAST_BLOCKS || hydrologyInfluenced || !existingDesertDecision) {
            return false;
        }
        // All bounds are strict, so a value exactly at a threshold disqualifies the column.
        return habitat.desert() > 0.55D
                && habitat.xeric() > 0.50D
                && habitat.tree() < 0.25D
                && habitat.cropland() < 0.20D
                && habitat.built() < 0.15D
                && habitat.water() < 0.10D
                && habitat.ice() < 0.05D
                && habitat.wetland() < 0.10D
                && habitat.mangrove() < 0.05D;
    }
}
