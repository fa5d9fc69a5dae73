/*
 * Upgrades an earlier ecosystem decision to taiga or forest where mapped conifer or broadleaf
 * ecoregions coincide with observed tree canopy on mostly unsealed, dry ground. Only open-land and
 * temperate-forest rules are considered; every other decision is returned unchanged. The conifer
 * test runs first and also applies to temperate forest, while broadleaf forest can replace only
 * open land.
 */
package garsavex.worldgen;

import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

/** Conservative final placement of mapped conifer and broadleaf ecoregions. */
final class EcoregionPlacement {
    static final int PROFILE = 13;

    /**
     * Indices passed to habitat.ecoregion to read each ecoregion's fraction.
     */
    private static final int TROPICAL_CONIFER = 3;
    private static final int TEMPERATE_BROADLEAF_AND_MIXED = 4;
    private static final int TEMPERATE_CONIFER = 5;
    private static final int BOREAL = 6;

    private EcoregionPlacement() {}

    static EarthEcosystemClimate.Decision refineWoodland(
            EarthEcosystemClimate.Decision previous,
            GeographicMonthlyClimate.Fields climate,
            GeographicEcosystems.Fields habitat,
            GeographicMountains.Fields terrain,
            double spatialVariety, double distanceFade) {
        boolean ordinaryOpenLand = previous.rule().equals(
                "open_grassland_steppe_or_cultivated_land");
        boolean temperateForest = previous.rule().equals(
                "temperate_or_subtropical_forest")
                || previous.rule().equals("dense_temperate_forest");
        // Any other rule passes through untouched.
        if (!ordinaryOpenLand && !temperateForest) return previous;

        // Woodland requires explicit canopy compatibility and continuous unsealed ground.
        // Mapped coniferous polygons supplement canopy; they cannot identify ground cover.
        double observedGround = ramp(habitat.observedCoverFraction(), 0.72, 0.92);
        // Tree cover of 0.30 sits halfway along the 0.24 to 0.36 ramp; observed cover at or above
        // 0.92 counts fully.
        double woodlandState = ramp(habitat.tree(), 0.24, 0.36) * observedGround;
        // Whichever is larger, cultivated plus built land or water plus wetland, suppresses
        // woodland over 0.16 to 0.39.
        double unsuitable = Math.max(habitat.cropland() + habitat.built(),
                habitat.water() + habitat.inlandWater()
                        + habitat.herbaceousWetland());
        woodlandState *= 1.0 - ramp(unsuitable, 0.16, 0.39);
        // Spatial variety lowers the bar: variety 1 gives 0.465.
        double threshold = 0.52
                - 0.055 * spatialVariety;

        double temperateWoodland = habitat.ecoregion(TEMPERATE_CONIFER)
                + habitat.ecoregion(BOREAL);
        // Tropical conifer ecoregions count only in cool uplands.
        double highElevation = ramp(terrain.elevation(), 850.0, 1_500.0);
        double coolClimate = 1.0 - ramp(climate.annualTemperature(), 18.0, 22.0);
        double coolTropicalWoodland = habitat.ecoregion(TROPICAL_CONIFER)
                * (highElevation * coolClimate);
        double conifer = temperateWoodland + coolTropicalWoodland;
        // Checked before broadleaf, so a point that passes both becomes taiga.
        if (woodlandState * ramp(conifer, 0.50, 0.78) * distanceFade > threshold) {
            return new EarthEcosystemClimate.Decision("taiga",
                    "mapped_conifer_ecoregion_with_observed_woodland");
        }

        double broadleaf = habitat.ecoregion(TEMPERATE_BROADLEAF_AND_MIXED);
        // Broadleaf forest only replaces ordinary open land.
        if (ordinaryOpenLand && woodlandState * ramp(broadleaf, 0.58, 0.84)
                * distanceFade > threshold) {
            return new EarthEcosystemClimate.Decision("forest",
                    "mapped_broadleaf_ecoregion_with_observed_woodland");
        }
        return previous;
    }

    /**
     * Maps start to 0 and end to 1 through smoothstep; start and end must differ, or the division
     * yields a non-finite argument.
     */
    private static double ramp(double value, double start, double end) {
        return MathUtils.smoothstep((value - start) / (end - start));
    }
}
