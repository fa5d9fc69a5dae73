/*
 * Picks a vanilla biome name and a rule label for a latitude and longitude from monthly climate,
 * mountain terrain and ecosystem cover fields. decision samples those sources, adds small coherent
 * warps and a local noise, and calls classify. It then applies refinement passes gated by
 * config.biomeVersion() and a positive inland weight, and caches the result per thread by config,
 * position and effective weight. classify is a fixed chain of checks in which the first match
 * returns, so its order sets precedence between biomes.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

import java.util.LinkedHashMap;

public final class EarthEcosystemClimate {
    private EarthEcosystemClimate() {}
    public record Decision(String biome, String rule) {}

    private record Key(GarsaVexConfig config, double latitude, double longitude, double inlandWeight) {}
    /**
     * Access-ordered, so the first key is the least recently used entry, which decision evicts
     * once the size passes 4096.
     */
    private static final ThreadLocal<LinkedHashMap<Key, Decision>> CACHE = ThreadLocal.withInitial(() -> new LinkedHashMap<>(4096, 0.75f, true));

    public static Decision decision(double latitude, double longitude, GarsaVexConfig config) {
        return decision(latitude, longitude, config, 0);
    }

    static Decision decision(double latitude, double longitude, GarsaVexConfig config, double inlandWeight) {
        // Below biome version 12 the weight is forced to 0, which turns off every refinement pass
        // and stops differing weights from splitting cache entries.
        double weight = config.biomeVersion() >= 12 ? inlandWeight : 0;
        Key key = new Key(config, latitude, longitude, weight);
        var cache = CACHE.get();
        Decision cached = cache.get(key);
        if (cached != null) return cached;

        var c = EarthGeographicClimate.fields(latitude, longitude, config);
        var terrain = GeographicMountains.require(config.mountainId()).sample(latitude, longitude);
        // Only the ecosystem fields are read at this nudged point; climate and terrain use the
        // exact position.
        double warpLatitude = .0015 * EarthGlobalClimate.coherent(latitude, longitude, 35, 76155395983699L);
        double warpLongitude = .0015 * EarthGlobalClimate.coherent(latitude, longitude, 35, 20337951277072724L);
        var e = GeographicEcosystems.require(config.ecosystemId()).sample(latitude + warpLatitude, longitude + warpLongitude);
        double local = EarthGlobalClimate.coherent(latitude, longitude, 90, 19495781288331603L);
        Decision decision = classify(c, e, terrain, local,
                config.climate().seasonalSnowReference() && config.climate().geographicTemperature());
        // Refinements run in sequence, each seeing the previous decision: arid from version 12,
        // woodland from 13 and open ecoregions from 14.
        if (weight > 0) decision = AridBiomeCoherence.refine(decision, c, e, terrain, local, weight);
        if (weight > 0 && config.biomeVersion() >= 13) decision = EcoregionPlacement.refineWoodland(decision, c, e, terrain, local, weight);
        if (weight > 0 && config.biomeVersion() >= 14) decision = OpenEcoregionPlacement.refine(decision, c, e, terrain, local, weight);

        cache.put(key, decision);
        if (cache.size() > 4096) cache.remove(cache.keySet().iterator().next());
        return decision;
    }

    public static Decision classify(
            GeographicMonthlyClimate.Fields c, GeographicEcosystems.Fields e,
            GeographicMountains.Fields terrain, double local, boolean snowReference) {
        double treeCover = e.tree() + .055 * local;
        double openCover = e.grass() + e.shrub() + e.cropland();
        boolean snow = EarthGeographicClimate.snow(c, terrain, local, snowReference);
        // Snow, or ice above .45 at a temperature below 8, wins over every later rule. Inside this
        // branch, tree cover over .35 gives snowy_taiga; otherwise strength above .18 gives
        // frozen_peaks or snowy_slopes depending on whether ice exceeds .4, and anything else
        // gives snowy_plains.
        if (snow || (e.ice() > .45 && c.temperature() < 8)) return new Decision(
                treeCover > .35 ? "snowy_taiga" :
                        terrain.strength() > .18 ? e.ice() > .4 ? "frozen_peaks" : "snowy_slopes" : "snowy_plains",
                "july_snow_or_observed_permanent_ice");

        double mangrove = e.mangrove() + .025 * local;
        if (mangrove > .24 && c.annualTemperature() > 15 && c.coldestTemperature() > 8
                && terrain.strength() < .25)
            return new Decision("mangrove_swamp", "observed_mangrove_habitat");

        double freshwater = Math.max(e.herbaceousWetland(), Math.max(
                e.forestedWetland() + e.openWetland(), .65 * e.seasonalWetland() + e.tropicalPeat()));
        // Above 1000 annual precipitation, delta times tree cover also counts as freshwater
        // wetness.
        if (c.annualPrecipitation() > 1000) freshwater = Math.max(freshwater, e.delta() * e.tree());
        if (freshwater + .055 * local > .34 && c.annualTemperature() > 10
                && e.borealPeat() < .3 && terrain.strength() < .22)
            return new Decision((e.openWetland() + e.herbaceousWetland() > e.forestedWetland() + e.tropicalPeat()) && local > .35
                    ? "plains" : "swamp", (e.openWetland() + e.herbaceousWetland() > e.forestedWetland() + e.tropicalPeat())
                    ? "freshwater_marsh_vanilla_approximation" : "freshwater_forested_or_seasonal_wetland");

        boolean seasonalDroughtOrAnchorShrubland = e.ecoregion(13) > .5
                && e.cropland() < .2 && e.built() < .15;
        // Desert needs sparse trees and little cropland and built cover. It also needs either open
        // cover under .45 with precipitation under 400, or the ecoregion 13 anchor.
        if ((e.desert() + .035 * local) > .55 && treeCover < .25 && e.cropland() < .2 && e.built() < .15
                && ((openCover < .45 && c.annualPrecipitation() < 400) || seasonalDroughtOrAnchorShrubland))
            return new Decision("desert", "dry_climate_and_sparse_or_xeric_cover");

        boolean anchoredDryForest = e.ecoregion(2) > .5;
        boolean warmTropicalForest = (e.tropical() > .45 || anchoredDryForest)
                && e.ecoregion(1) + e.ecoregion(2) > .4
                && c.coldestTemperature() > 15 && c.annualTemperature() > 17.5;
        // The ecoregion 2 anchor lowers the precipitation floor from 800 to 500 and rules out
        // jungle, giving sparse_jungle.
        if (warmTropicalForest && treeCover > .28 && c.annualPrecipitation() > (anchoredDryForest ? 500 : 800)) {
            // The tree cover needed for jungle runs from .85 when smoothstep gives 0 down to .66
            // when it gives 1.
            double jungleClosure = .66 + .19 * (1 - MathUtils.smoothstep((c.driestMonthPrecipitation() + 3 * local) / 50));
            boolean wetTropicalForest = !anchoredDryForest && e.ecoregion(1) > .4
                    && treeCover > jungleClosure && c.annualPrecipitation() > 1600;
            return wetTropicalForest
                    ? new Decision("jungle", "tropical_moist_ecosystem_and_seasonally_weighted_forest_cover")
                    : new Decision("sparse_jungle", anchoredDryForest
                    ? "warm_tropical_dry_forest_ecosystem" : "tropical_seasonal_or_open_forest");
        }

        // This check comes before the forest rules, so a wooded tropical savanna ecoregion beats
        // forest. The later savanna rule has a lower .4 threshold but needs open cover above .25.
        if (e.ecoregion(7) + .025 * local > .45 && c.annualTemperature() > 16
                && e.mediterranean() < .3 && treeCover + openCover > .25)
            return new Decision("savanna", "tropical_woodland_or_savanna_ecosystem");

        if (treeCover > .35) {
            // Taiga wins when boreal cover or ecoregion 6 dominates, or when ecoregion 5 is strong
            // in a cool climate. Otherwise cover above .85 with local above .45 gives dark_forest.
            if (e.boreal() > .35 || e.ecoregion(6) > .5 || (e.ecoregion(5) > .65
                    && c.annualTemperature() < 14 && c.coldestTemperature() < 5))
                return new Decision("taiga", "boreal_or_cool_coniferous_forest");
            if (treeCover > .85 && local > .45) return new Decision("dark_forest", "dense_temperate_forest");
            return new Decision(local < -.35 ? "birch_forest" : "forest", "temperate_or_subtropical_forest");
        }

        if (terrain.strength() > .22 && terrain.elevation() > 1600 && e.bare() > .25)
            return new Decision("stony_peaks", "bare_geographic_highlands");
        if (terrain.strength() > .12 && terrain.relief() > 180)
            return new Decision("meadow", "open_geographic_highlands");
        if (e.ecoregion(7) > .4 && c.annualTemperature() > 16
                && e.mediterranean() < .3 && openCover > .25)
            return new Decision("savanna",
                    "tropical_savanna_ecosystem_and_open_cover");
        if (e.borealPeat() > .3 && treeCover > .2)
            return new Decision("taiga", "cool_forested_peatland");

        // The fallback is always plains; only the label varies, with saltmarsh checked first, then
        // temperate plus boreal peat above .3.
        return new Decision("plains",
                e.saltmarsh() > .3 ? "saltmarsh_open_vanilla_approximation"
                        : e.temperatePeat() + e.borealPeat() > .3 ? "cool_open_peatland_vanilla_approximation"
                        : "open_grassland_steppe_or_cultivated_land");
    }
}
