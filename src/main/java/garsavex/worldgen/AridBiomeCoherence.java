package garsavex.worldgen;

import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicHydrology;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

/**
 * Turns generic open-grassland plains into desert in dry inland regions that lack vegetated,
 * wet or elevated land, while leaving coastal and hydrology-influenced areas untouched.
 */
public final class AridBiomeCoherence {
    /** Minimum biome version at which this correction applies. */
    public static final int PROFILE = 12;
    /**
     * Within 32 transformed blocks of the coast the weight is zero. It then ramps over the next
     * 24, reaching full weight at 56.
     */
    private static final double PROTECTED_COAST_BLOCKS = 32.0;
    private static final double COAST_TRANSITION_BLOCKS = 24.0;

    // Correction applied to plains inside a corroborated arid interior.
    private static final EarthEcosystemClimate.Decision DRY_PLAINS_CORRECTION = new EarthEcosystemClimate.Decision(
        "desert", "corroborated_arid_interior_without_vegetated_habitat");

    private AridBiomeCoherence() {}

    /** Zero near the coast or under hydrology influence, ramping to one further inland. */
    public static double inlandWeight(int biomeVersion, double transformedCoastDistance,
                                       GeographicHydrology.Sample hydrology) {
        // Any hydrology influence disables the correction, however far inland.
        if (biomeVersion < PROFILE || transformedCoastDistance <= PROTECTED_COAST_BLOCKS
                || hydrology.influenced()) {
            return 0.0;
        }
        // A distance of 44 feeds (44 - 32) / 24 = 0.5 into the ramp.
        return transformedCoastDistance >= PROTECTED_COAST_BLOCKS + COAST_TRANSITION_BLOCKS
            ? 1.0 : ramp(transformedCoastDistance, PROTECTED_COAST_BLOCKS,
            PROTECTED_COAST_BLOCKS + COAST_TRANSITION_BLOCKS);
    }

    /**
     * Replaces the generic open-grassland plains decision with desert when weighted desert
     * support exceeds a variety-adjusted threshold; otherwise keeps the given decision.
     */
    public static EarthEcosystemClimate.Decision refine(
        EarthEcosystemClimate.Decision generic, GeographicMonthlyClimate.Fields climate,
        GeographicEcosystems.Fields ecology, GeographicMountains.Fields mountains,
        double variability, double inlandWeight) {
        // Only this exact plains biome and rule pair is refined. Every other decision passes
        // through unchanged.
        if (inlandWeight == 0.0 || !generic.biome().equals("plains")
            || !generic.rule().equals("open_grassland_steppe_or_cultivated_land")) {
            return generic;
        }
        double support = desertSupport(climate, ecology, mountains);
        // Higher variability lowers the bar: variability 2 gives 0.55 - 0.05 = 0.50.
        double threshold = 0.55 - 0.025 * variability;
        return inlandWeight * support > threshold ? DRY_PLAINS_CORRECTION : generic;
    }

    /** Support in [0, 1] for relatively bare, low-moisture land within an arid region. */
    public static double desertSupport(GeographicMonthlyClimate.Fields climate,
                                       GeographicEcosystems.Fields ecology,
                                       GeographicMountains.Fields mountains) {
        // Both the desert fraction and ecoregion 13 must agree; the weaker one bounds the region.
        double region = Math.min(
            ramp(ecology.desert(), 0.65, 0.88),
            ramp(ecology.ecoregion(13), 0.60, 0.85));
        // At 425 or more annual precipitation there is no support at all.
        if (region == 0.0 || climate.annualPrecipitation() >= 425.0) return 0.0;
        double dry = 1.0 - ramp(climate.annualPrecipitation(), 290.0, 425.0);
        double knownCover = ramp(ecology.observedCoverFraction(), 0.70, 0.90);
        double bareHabitat = ramp(ecology.bare(), 0.55, 0.69)
            * ramp(climate.bare(), 0.38, 0.56);
        double vegetation = Math.max(
            ramp(ecology.tree(), 0.12, 0.32),
            ramp(ecology.cropland(), 0.18, 0.42));
        // The wettest of several surface-water measures counts, so a single strong wet signal is
        // enough.
        double wetSurface = Math.max(ecology.water() + ecology.inlandWater(),
            ecology.herbaceousWetland());
        wetSurface = Math.max(wetSurface, ecology.forestedWetland() + ecology.openWetland());
        wetSurface = Math.max(wetSurface, 0.65 * ecology.seasonalWetland() + ecology.tropicalPeat());
        wetSurface = Math.max(wetSurface, Math.max(ecology.mangrove(), ecology.delta()));
        double nonTerrestrialOverride = Math.max(ramp(wetSurface, 0.07, 0.23),
            ramp(ecology.ice(), 0.02, 0.10));
        double locallyElevated = Math.max(ramp(mountains.strength(), 0.09, 0.18),
            ramp(mountains.relief(), 140.0, 260.0));
        // Any one of vegetation, wet or icy surface, or local elevation suppresses desert support.
        double anyExistingVegetation = Math.max(Math.max(vegetation, nonTerrestrialOverride),
            locallyElevated);
        // Region 1, dry 0.8, known cover 1, bare habitat 0.9 and no vegetation give 0.72.
        return Math.min(region, dry) * knownCover * bareHabitat * (1.0 - anyExistingVegetation);
    }

    /**
     * Maps start to 0 and end to 1 before smoothing; start and end must differ.
     */
    private static double ramp(double value, double start, double end) {
        return MathUtils.smoothstep((value - start) / (end - start));
    }
}
