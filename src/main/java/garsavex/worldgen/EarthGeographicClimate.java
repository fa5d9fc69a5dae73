/*
 * Picks a land biome name from monthly climate and mountain fields sampled at a latitude and
 * longitude. The climate sample point is first jittered by coherent noise. A separate, broader
 * noise value called variety nudges most thresholds, so biome borders wander instead of following
 * the data grid. Snow is decided by a temperature test gated on the seasonal snow reference, and
 * the remaining tests run in a fixed order where the first match wins.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;

/**
 * Biome selection from sampled geographic climate and mountain fields, shifted
 * locally by coherent noise.
 */
public final class EarthGeographicClimate {
    private EarthGeographicClimate() {}

    public static GeographicMonthlyClimate.Fields fields(double lat, double lon, GarsaVexConfig config) {
        // Biome version 8 and later use the antimeridian-wrapped noise, while earlier versions use
        // the plain noise with the same salts. Each unit of noise shifts the sample by 0.012
        // degrees of latitude and 0.018 of longitude.
        double dy = 0.012 * (config.biomeVersion() >= 8
            ? EarthGlobalClimate.coherent(lat, lon, 70.0, 18_942_701_152_064_581L)
            : EarthClimate.coherent(lat, lon, 70.0, 18_942_701_152_064_581L));
        double dx = 0.018 * (config.biomeVersion() >= 8
            ? EarthGlobalClimate.coherent(lat, lon, 70.0, 94_855_548_458_049L)
            : EarthClimate.coherent(lat, lon, 70.0, 94_855_548_458_049L));
        return GeographicMonthlyClimate.require(config.climate().datasetId())
            .sample(lat + dy, lon + dx, config.climate().referenceMonth());
    }

    public static boolean snow(GeographicMonthlyClimate.Fields climate,
                               GeographicMountains.Fields mountains,
                               double variety, boolean seasonalReference) {
        if (!seasonalReference) return false;
        // Example: snowIce 0.5 at 2000 m gives a threshold of 1 + 6 = 7, so temperature 5 with
        // variety 0 is snowy. At 1000 m the threshold is 1, and the same point is not snowy.
        double persistent = mountains.elevation() > 1_400.0 ? climate.snowIce() : 0.0;
        // Persistent ice above 1400 m raises the snow threshold; coherent variety
        // shifts it locally.
        return climate.temperature() + 0.65 * variety < 1.0 + 12.0 * persistent;
    }

    public static String landBiome(GeographicMonthlyClimate.Fields climate,
                                   GeographicMountains.Fields mountains,
                                   double variety, boolean seasonalReference) {

        // Variety shifts forest cover: 0.30 with variety 0.8 becomes 0.352, which passes the 0.35
        // forest cutoff below.
        double forest = climate.forest() + 0.065 * variety;
        double vegetation = climate.forest() + climate.grass() + climate.shrub();
        // Desert is tested before snow, so a cold, dry, sparsely vegetated region still returns
        // desert.
        if (climate.desert() + 0.05 * variety > 0.55 &&
            climate.annualPrecipitation() < 320.0 && vegetation < 0.45 && forest < 0.22) return "desert";
        boolean cold = snow(climate, mountains, variety, seasonalReference);
        if (cold) {
            if (forest > 0.35) return "snowy_taiga";
            if (mountains.strength() > 0.18) return climate.snowIce() > 0.38
                ? "frozen_peaks" : "snowy_slopes";
            return "snowy_plains";
        }
        if (forest > 0.35) {
            if (climate.boreal() + 0.055 * variety > 0.40) return "taiga";
            if (forest > 0.82 && variety > 0.38) return "dark_forest";
            return variety < -0.28 ? "birch_forest" : "forest";
        }
        // Stony peaks need strong, high mountains with bare ground; weaker mountains with relief
        // over 180 become meadow instead.
        if (mountains.strength() > 0.22 && mountains.elevation() > 1_600.0 &&
            climate.bare() + 0.06 * variety > 0.25) return "stony_peaks";
        if (mountains.strength() > 0.12 && mountains.relief() > 180.0) return "meadow";
        // Savanna needs hot, dry, grassy, unforested conditions plus variety above 0.25, so only
        // part of qualifying ground becomes savanna and the rest falls through to plains.
        if (climate.annualTemperature() > 18.0 && climate.steppe() > 0.65 &&
            climate.annualPrecipitation() < 400.0 && climate.warmSeasonPrecipitation() < 55.0 &&
            forest < 0.16 && climate.grass() + climate.shrub() > 0.20 && variety > 0.25) {
            return "savanna";
        }
        return "plains";
    }

    public static String landBiome(double lat, double lon, GarsaVexConfig config) {
        // Variety uses a 180 km scale, against 70 km for the jitter. Snow is considered only when
        // both the seasonal snow reference and geographic temperature are enabled.
        return landBiome(fields(lat, lon, config),
            GeographicMountains.require(config.mountainId()).sample(lat, lon),
            config.biomeVersion() >= 8
                ? EarthGlobalClimate.coherent(lat, lon, 180.0, 24_278_652_490_107_969L)
                : EarthClimate.coherent(lat, lon, 180.0, 24_278_652_490_107_969L),
            config.climate().seasonalSnowReference() &&
                config.climate().geographicTemperature());
    }
}
