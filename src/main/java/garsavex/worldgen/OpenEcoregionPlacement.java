/*
 * Re-examines a climate decision already settled as open plains or dry desert and may replace it
 * with an alpine meadow or a cool dry steppe when observed cover, ecoregion values, elevation and
 * climate agree. Each factor is a smoothstep ramp between two bounds; the factors are multiplied
 * and compared with a threshold nudged by variation, and any other decision passes through
 * unchanged.
 */
package garsavex.worldgen;

import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

/** Narrow observed grassland placement for open ecoregions that the climate decision left as plains or desert. */
final class OpenEcoregionPlacement {
    static final int PROFILE = 14;
    private static final int TEMPERATE_GRASSLAND_STEPPE = 8;
    private static final int MONTANE_GRASSLAND_SHRUBLAND = 10;
    private static final EarthEcosystemClimate.Decision ALPINE_MEADOW =
            new EarthEcosystemClimate.Decision("meadow", "observed_grassland_in_a_high_alpine_ecoregion");
    private static final EarthEcosystemClimate.Decision COOL_DRY_STEPPE =
            new EarthEcosystemClimate.Decision("plains", "cool_dry_temperate_steppe");

    private OpenEcoregionPlacement() {}

    static EarthEcosystemClimate.Decision refine(EarthEcosystemClimate.Decision current,
            GeographicMonthlyClimate.Fields climate,
            GeographicEcosystems.Fields ecosystems,
            GeographicMountains.Fields mountains,
            double variation,
            double inlandWeight) {
        boolean apparentPlains = current.rule().equals("open_grassland_steppe_or_cultivated_land");
        boolean apparentDesert = current.rule().equals("dry_climate_and_sparse_or_xeric_cover");
        // The two rule strings differ, so at most one of the branches below runs.
        if (!apparentPlains && !apparentDesert) return current;
        double openEvidence = ramp(ecosystems.observedCoverFraction(), 0.72, 0.93);
        double trees = Math.max(ecosystems.tree(), ecosystems.cropland() + ecosystems.built());
        // Reserved cover is the larger of tree-like cover (trees, or cropland plus built) and ice
        // plus water plus wetland; its ramp reaches 1 at 0.24.
        double reservedCover = Math.max(trees, ecosystems.ice() + ecosystems.water()
                + ecosystems.herbaceousWetland());
        double confidence = openEvidence
                * (1.0 - ramp(reservedCover, 0.08, 0.24))
                * inlandWeight;
        // Each unit of variation moves the threshold by 0.05: 1 gives 0.45, −1 gives 0.55. With
        // every ramp at 1 and inlandWeight 0.6, the product 0.6 passes at zero variation.
        double threshold = 0.5 - 0.05 * variation;
        if (apparentPlains) {
            double alpine = ramp(ecosystems.ecoregion(MONTANE_GRASSLAND_SHRUBLAND), 0.55, 0.84)
                    * ramp(mountains.elevation(), 2850.0, 3650.0)
                    * (1.0 - ramp(climate.annualTemperature(), 5.0, 11.0));
            double meadow = ramp(ecosystems.grass() + 0.5 * ecosystems.shrub(), 0.19, 0.38)
                    * (1.0 - ramp(ecosystems.bare(), 0.38, 0.62));
            if (confidence * alpine * meadow > threshold) return ALPINE_MEADOW;
        }
        if (apparentDesert) {
            // Precipitation must fall in a window, ramping up from 145 to 220 and back down
            // between 380 and 480.
            double steppe = ramp(ecosystems.ecoregion(TEMPERATE_GRASSLAND_STEPPE), 0.55, 0.84)
                    * (1.0 - ramp(climate.coldestTemperature(), 5.0, 9.0))
                    * (1.0 - ramp(climate.annualTemperature(), 12.0, 16.0))
                    * ramp(climate.annualPrecipitation(), 145.0, 220.0)
                    * (1.0 - ramp(climate.annualPrecipitation(), 380.0, 480.0));
            if (confidence * steppe > threshold) return COOL_DRY_STEPPE;
        }
        return current;
    }

    private static double ramp(double value, double start, double end) {
        // Callers pass start below end; the argument is 0 at start and 1 at end, so 0.825 between
        // 0.72 and 0.93 gives 0.5.
        return MathUtils.smoothstep((value - start) / (end - start));
    }
}
