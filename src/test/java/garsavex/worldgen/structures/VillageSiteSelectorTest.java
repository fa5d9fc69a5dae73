/*
 * Builds a generator from the Earth terrain density and biome source at 1:543, with capital
 * villages on and a 50 km search radius, then binds the selector and plans. Every shipped capital
 * must get a site. Berlin's site must be planned, lie within the radius and on land, be registered
 * as the start of its chunk and carry a style.
 */
package garsavex.worldgen.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.EarthDensityFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.junit.jupiter.api.Test;

/** The legacy planner puts capital sites on land near their capitals, over the shipped 1:543 data. */
class VillageSiteSelectorTest {
    @Test
    void capitalSitesLieOnLandNearTheirCapitals() {
        GarsaVexConfig config = GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"dataset_id\":\"" + EarthStrongholdPlacementTest.COAST + "\",\"scale\":543,\"sea_level\":63,"
                + "\"geographic_influence\":1,\"coastal_blend_blocks\":16,\"vanilla_detail_strength\":1,"
                + "\"capital_villages\":{\"dataset_id\":\"" + CapitalDatasetTest.CAPITALS + "\",\"enabled\":true,"
                + "\"search_radius_km\":50}}")).getOrThrow();
        // One standalone holder for each biome name the source requires at the config's biome
        // version, all built with identical settings.
        Map<String, Holder<Biome>> biomes = new HashMap<>();
        for (String name : EarthBiomeSource.required(config.biomeVersion()))
            biomes.put(name, Holder.Reference.createStandAlone(ResourceKey.create(Registries.BIOME,
                    ResourceLocation.withDefaultNamespace(name)), new Biome(true, 0.5f, 0.5f)));
        // The fixed plains source is passed alongside the named biome map.
        EarthBiomeSource source = new EarthBiomeSource(config, new FixedBiomeSource(biomes.get("plains")), biomes);
        DensityFunction zero = DensityFunctions.constant(0);
        // The Earth density over zero inputs fills both the initial-density-without-jaggedness
        // slot and the final-density slot. Height estimates and final terrain therefore read the
        // same surface.
        DensityFunction terrain = new EarthDensityFunction(config, zero, zero, zero);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), new NoiseRouter(zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero, terrain, terrain, zero, zero, zero),
                SurfaceRules.state(Blocks.STONE.defaultBlockState()), List.of(), 63, false, false, false, false);
        RandomState noise = RandomState.create(settings, key -> Optional.empty(), 5L);
        // plan receives only the biome source and the noise, so the generator reaches the selector
        // only through this earlier bind.
        VillageSiteSelector.bind(noise, new NoiseBasedChunkGenerator(source, Holder.direct(settings)));
        VillageSiteSelector.Plan plan = VillageSiteSelector.plan(source, noise);
        EarthGeoData data = EarthGeoData.require(config);
        // The plan holds one site for every capital, whether or not that site was planned.
        assertEquals(CapitalDataset.require(CapitalDatasetTest.CAPITALS).capitals().size(), plan.sites().size());
        VillageSiteSelector.Site berlin = plan.sites().stream()
                .filter(site -> site.capital().id().equals("DEU/berlin")).findFirst().orElseThrow();
        // The site's reason is the failure message if Berlin was not planned.
        assertTrue(berlin.planned(), berlin.reason());
        assertTrue(berlin.distanceKm() <= 50);
        // Land is checked at the chunk's minimum corner block.
        assertTrue(data.isLand(berlin.chunk().getMinBlockX(), berlin.chunk().getMinBlockZ()));
        // starts is keyed by the chunk's packed long and must hold this same site.
        assertEquals(berlin, plan.starts().get(berlin.chunk().toLong()));
        assertTrue(!berlin.style().isEmpty());
    }
}
