/*
 * Builds Earth worldgen objects for tests: a config parsed from JSON, a biome source over
 * stand-alone biomes, the config of the shipped preset and an overworld stem. The overworld pairs
 * that source with noise settings whose router is constant zero throughout, so the stem carries an
 * Earth biome source without depending on real terrain noise.
 */
package garsavex;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import garsavex.config.GarsaVexConfig;
import garsavex.worldgen.EarthBiomeSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;

/** An Earth overworld stem over flat noise, for tests that need a world but not its terrain. */
public final class TestEarth {
    private TestEarth() {
    }

    /** A config at the given scale; extra holds further JSON fields, each followed by a comma. */
    public static GarsaVexConfig config(int scale, String extra) {
        // extra is placed right after the opening brace, which is why each field in it needs a
        // trailing comma; the dataset id is a fixed 64-character string, and getOrThrow fails the
        // caller on any parse error.
        return GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{" + extra
                + "\"dataset_id\":\"" + "0".repeat(64) + "\",\"scale\":" + scale + ",\"sea_level\":63,"
                + "\"geographic_influence\":1,\"coastal_blend_blocks\":16,\"vanilla_detail_strength\":1}")).getOrThrow();
    }

    public static EarthBiomeSource source(GarsaVexConfig config) {
        Map<String, Holder<Biome>> biomes = new HashMap<>();
        // Only the names the config's biome version requires are created, each as a stand-alone
        // reference keyed in the default namespace and all with the same biome values, so the
        // biomes differ only by key.
        for (String name : EarthBiomeSource.required(config.biomeVersion())) {
            biomes.put(name, Holder.Reference.createStandAlone(ResourceKey.create(Registries.BIOME,
                    ResourceLocation.withDefaultNamespace(name)), new Biome(true, 0.5f, 0.5f)));
        }
        // plains is the fallback of the fixed source, so it has to be among the required names for
        // that fallback to hold a biome.
        return new EarthBiomeSource(config, new FixedBiomeSource(biomes.get("plains")), biomes);
    }

    /** The config of the shipped 1:326 world preset. */
    public static GarsaVexConfig shipped() {
        // Reads the preset from the test classpath and parses the object nested at
        // noise_router.final_density.config; a missing resource leaves in null and fails at
        // readAllBytes.
        try (var in = TestEarth.class.getResourceAsStream("/data/garsavex/worldgen/noise_settings/global_326_v15.json")) {
            return GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(new String(in.readAllBytes()))
                    .getAsJsonObject().getAsJsonObject("noise_router").getAsJsonObject("final_density").get("config")).getOrThrow();
        } catch (java.io.IOException e) {
            // IOException is wrapped unchecked so callers need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static LevelStem overworld(GarsaVexConfig config) {
        return overworld(source(config));
    }

    public static LevelStem overworld(EarthBiomeSource source) {
        var zero = DensityFunctions.constant(0);
        // Minimum y -64, height 384, size factors 1 and 2, stone and water, a constant-zero
        // router, a stone surface and sea level 63; the last four flags keep mob generation
        // enabled, turn aquifers on, switch ore veins off and use the newer random source.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero),
                SurfaceRules.state(Blocks.STONE.defaultBlockState()), List.of(), 63, false, true, false, false);
        // The dimension type uses the same -64 floor and 384 height as the noise settings.
        return new LevelStem(Holder.direct(new DimensionType(-64, 384, 384)),
                new NoiseBasedChunkGenerator(source, Holder.direct(settings)));
    }
}
