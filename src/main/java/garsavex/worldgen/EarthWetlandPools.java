/*
 * Builds a LocalWetlandPoolResolver for a saved wetland pool schema and feeds it per-block habitat
 * cells. create checks the schema version and the config profile. It returns either a disabled
 * resolver or one wired to support and to a hydrology sampler. support samples coverage, coast
 * distance, ecosystems, July climate, mountains and biome at a block and reduces them to a Cell.
 * eligibleHabitat applies the thresholds that decide whether that cell may hold a pool.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicHydrology;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;

import java.util.Objects;
import java.util.function.Supplier;

/** Maps the supported July geographic profile to local wetland pools. */
public final class EarthWetlandPools {
    private EarthWetlandPools() {}

    /**
     * Schema 0 returns before any null checks, so config may be null only in that case; any
     * version other than 0 or 1 throws.
     */
    public static LocalWetlandPoolResolver create(int schemaVersion, GarsaVexConfig config,
            long seed, Supplier<LocalWetlandPoolResolver.Terrain> guardedPreHydrologyTerrain) {
        if (schemaVersion == 0) return LocalWetlandPoolResolver.disabled();
        if (schemaVersion != 1) {
            throw new IllegalArgumentException("Unsupported saved wetland pool policy");
        }
        Objects.requireNonNull(config);
        Objects.requireNonNull(guardedPreHydrologyTerrain);
        // Newer hydrology versions do not use local wetland pools.
        if (config.hydrologyVersion() >= 2) {
            return LocalWetlandPoolResolver.disabled();
        }
        // Every condition must hold, including a scale of exactly 543, 326 or 217; otherwise
        // creation fails rather than running on an unsupported profile.
        if (config.biomeVersion() != 11 || config.coastVersion() != 3
                || config.climate().referenceMonth() != 7
                || config.ecosystemId().isEmpty() || config.hydrologyId().isEmpty()
                || config.mountainId().isEmpty()
                || (config.scale() != 543.0 && config.scale() != 326.0
                && config.scale() != 217.0)) {
            throw new IllegalArgumentException(
                    "Explicit supported July geographic profile required");
        }
        // Both lambdas capture config and look up the geo data or hydrology dataset again on every
        // call.
        return new LocalWetlandPoolResolver(seed, guardedPreHydrologyTerrain,
                (blockX, blockZ) -> support(config, blockX, blockZ),
                (x, z) -> GeographicHydrology.require(config.hydrologyId(),
                        config.scale()).sample(x, z));
    }

    private static LocalWetlandPoolResolver.Cell support(GarsaVexConfig config,
            int blockX, int blockZ) {
        EarthGeoData data = EarthGeoData.require(config);
        // Blocks outside the data, with coverage times influence short of exactly 1.0, or not on
        // land get an all-false cell with zero distance and support.
        if (!data.contains(blockX, blockZ)
                || data.coverage(blockX + 0.5, blockZ + 0.5) * config.influence() != 1.0
                || !data.isLand(blockX, blockZ)) {
            return new LocalWetlandPoolResolver.Cell(false, false, 0.0, false, 0.0);
        }
        double coast = data.getSignedCoastDistance(blockX + 0.5, blockZ + 0.5);
        // Land too close to the coast keeps its coast distance but is marked ineligible, and skips
        // the climate and ecosystem sampling below.
        if (coast <= LocalWetlandPoolResolver.MINIMUM_COAST_DISTANCE) {
            return new LocalWetlandPoolResolver.Cell(
                    true, true, coast, false, 0.0);
        }
        GeoCoordinate coordinate = data.mapper().blockCenterToGeo(blockX, blockZ);
        GeographicEcosystems.Fields habitat = GeographicEcosystems.require(config.ecosystemId())
                .sample(coordinate.latitude(), coordinate.longitude());
        GeographicMonthlyClimate.Fields climate = EarthGeographicClimate.fields(
                coordinate.latitude(), coordinate.longitude(), config);
        GeographicMountains.Fields mountain = GeographicMountains.require(config.mountainId())
                .sample(coordinate.latitude(), coordinate.longitude());
        String biome = EarthEcosystemClimate.decision(
                coordinate.latitude(), coordinate.longitude(), config).biome();
        // Support is the largest of the wetland sum, inland water, and herbaceous wetland capped
        // by the water total. Example: forested 0.2 plus open 0.1 gives 0.3, but inland water 0.4
        // raises it to 0.4.
        double support = Math.max(habitat.forestedWetland() + habitat.openWetland(),
                Math.max(habitat.inlandWater(), Math.min(habitat.herbaceousWetland(),
                        habitat.water() + habitat.inlandWater())));
        // Mangrove cover counts only where the biome decision is already mangrove swamp.
        if (biome.equals("mangrove_swamp")) {
            support = Math.max(support, habitat.mangrove());
        }
        // Clamped to [0, 1] before the 0.35 eligibility threshold applies.
        support = Math.max(0.0, Math.min(1.0, support));
        boolean eligible = eligibleHabitat(biome, support, habitat.cropland(), habitat.built(),
                habitat.saltmarsh(), habitat.borealPeat(), habitat.ice(), mountain.strength(),
                climate.temperature(), climate.annualPrecipitation());
        return new LocalWetlandPoolResolver.Cell(true, true, coast, eligible, support);
    }

    /** Whether a swamp habitat may hold a wetland pool; all numeric inputs must be finite. */
    public static boolean eligibleHabitat(String biome, double support, double cropland,
            double built, double saltmarsh, double borealPeat, double ice,
            double mountainStrength, double julyTemperatureCelsius,
            double annualPrecipitationMillimeters) {
        // Non-finite values throw instead of failing comparisons silently, since NaN would make
        // every threshold test false.
        for (double value : new double[] {support, cropland, built, saltmarsh,
                borealPeat, ice, mountainStrength, julyTemperatureCelsius,
                annualPrecipitationMillimeters}) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Finite wetland data required");
            }
        }
        // Only swamp or mangrove swamp qualifies, and only with strong support, little cropland,
        // built area, saltmarsh, peat or ice, weak mountains, a July mean of at least 8 °C and at
        // least 800 mm of rain a year.
        return (biome.equals("swamp") || biome.equals("mangrove_swamp")) && support >= 0.35
                && cropland < 0.20 && built < 0.10 && saltmarsh < 0.20 && borealPeat < 0.30
                && ice < 0.10 && mountainStrength < 0.22
                && julyTemperatureCelsius >= 8.0 && annualPrecipitationMillimeters >= 800.0;
    }
}
