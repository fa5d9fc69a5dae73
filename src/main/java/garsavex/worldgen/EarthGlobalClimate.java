/*
 * Supplies coherent noise that stays continuous across the antimeridian, and a biome selector that
 * adds tropical jungle, desert and savanna cases. Anything those cases don't settle is handed to
 * the geographic climate selector, which receives the same jittered climate sample and variety.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.GeographicBlending;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

/** Longitude-continuous source climate with biomes selected from physical maps. */
public final class EarthGlobalClimate {
    private EarthGlobalClimate() {}

    public static double coherent(double lat, double lon, double km, long salt) {
        lon = GeographicBlending.longitude(lon);
        double a = EarthClimate.coherent(lat, lon, km, salt);
        // Up to 150 degrees east the plain noise is returned unchanged; beyond it, (lon - 150) /
        // 30 runs from 0 to 1 across the blend.
        if (lon <= 150.0) return a;
        // Blend toward the value at lon - 360 over the last 30 degrees so the noise wraps at the antimeridian.
        return MathUtils.lerp(MathUtils.smoothstep((lon - 150.0) / 30.0), a,
            EarthClimate.coherent(lat, lon - 360.0, km, salt));
    }

    public static String landBiome(double lat, double lon, GarsaVexConfig config) {
        GeographicMonthlyClimate.Fields c = EarthGeographicClimate.fields(lat, lon, config);
        GeographicMountains.Fields mountains =
            GeographicMountains.require(config.mountainId()).sample(lat, lon);
        double variety = coherent(lat, lon, 180.0, 24_278_652_490_107_969L);
        // The tropical branch requires a warm year and a warm reference month with little snow-ice
        // or tundra; anything else goes straight to the fallback.
        if (c.annualTemperature() > 18.0 && c.temperature() > 16.0 &&
            c.snowIce() < 0.12 && c.tundra() < 0.20) {
            double forest = c.forest() + 0.065 * variety;
            // Forest above 0.30 together with precipitation above 950 makes jungle of some kind.
            if (forest > 0.30 && c.annualPrecipitation() > 950.0) {
                boolean veryWet = c.annualPrecipitation() > 2200.0 && c.coldSeasonPrecipitation() > 250.0;
                double bamboo = GeographicBlending.inside(lat, lon, 90.0, -12.0, 150.0, 28.0, 6.0);
                // Bamboo needs very wet conditions, a GeographicBlending.inside weight above 0.60
                // for these bounds, and variety above 0.65. Denser, wetter forest becomes jungle,
                // and the rest becomes sparse jungle.
                if (veryWet && bamboo > 0.60 && variety > 0.65) return "bamboo_jungle";
                if (forest > 0.68 && c.annualPrecipitation() > 1600.0 && variety > -0.2) return "jungle";
                return "sparse_jungle";
            }
            if (c.desert() + 0.05 * variety > 0.55 &&
                c.annualPrecipitation() < 320.0 && forest < 0.22 && c.grass() + c.shrub() < 0.45)
                return "desert";
            // This savanna test is looser than the fallback's, with no variety, temperature or
            // warm-season limits, only low forest, moderate precipitation and some grass or shrub.
            if (forest < 0.33 && c.annualPrecipitation() > 250.0 &&
                c.annualPrecipitation() < 1500.0 && c.grass() + c.shrub() > 0.25) return "savanna";
        }
        // Non-tropical ground, and tropical ground matching none of the cases above, gets the
        // standard selection with the same climate and variety.
        return EarthGeographicClimate.landBiome(c, mountains, variety,
            config.climate().seasonalSnowReference() &&
                config.climate().geographicTemperature());
    }
}
