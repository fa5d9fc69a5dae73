/*
 * Runs two checks inside the game class loader through InGame.run, where the mod's mixins apply to
 * game classes. The first shows that the geographic structure policy filters starts found through
 * the game's own Structure.findValidGenerationPoint. The second shows that a base height asked for
 * inside NativeVillageHeights.withQueries reuses samples the planning scope already took. The
 * JUnit methods only name the static bodies, and those bodies run in the game loader's copy of
 * this class.
 */
package garsavex.worldgen.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import garsavex.TestEarth;
import garsavex.config.GarsaVexConfig;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.neoforged.fml.startup.InGame;

import org.junit.jupiter.api.Test;

/** The mod's structure hooks on the game's own calls, run in the game class loader where the mixins apply. */
class StructureJoinsTest {
    /**
     * Counts calls to the ground density function. It is static so the anonymous function and the
     * assertion share it. It is never reset; the check compares a count taken before with the
     * count after.
     */
    private static int samples;

    @Test
    void theGeographicStructurePolicyFiltersStarts() throws Throwable {
        // The string must name a static no-argument method of this class, which InGame finds by
        // reflection in the game loader.
        InGame.run(StructureJoinsTest.class, "structurePolicy");
    }

    @Test
    void heightsInsidePlanningComeFromThePlanningScope() throws Throwable {
        InGame.run(StructureJoinsTest.class, "scopedHeight");
    }

    /** Geographic structures on with mineshafts turned off: no mineshaft starts, and buried treasure only on land. */
    static void structurePolicy() {
        GarsaVexConfig config = GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"dataset_id\":\"" + EarthStrongholdPlacementTest.COAST + "\",\"scale\":543,\"sea_level\":63,"
                + "\"geographic_influence\":1,\"coastal_blend_blocks\":16,\"vanilla_detail_strength\":1,"
                + "\"capital_villages\":{\"dataset_id\":\"" + CapitalDatasetTest.CAPITALS + "\",\"geographic_structures\":"
                + "{\"policy_version\":1,\"disabled_categories\":[\"mineshafts\"]}}}")).getOrThrow();
        var generator = (NoiseBasedChunkGenerator) TestEarth.overworld(config).generator();
        // The noise-parameter lookup always returns empty, with seed 1.
        RandomState noise = RandomState.create(generator.generatorSettings().value(), key -> Optional.empty(), 1L);
        // Two identical structures are registered under different keys, mineshaft and
        // buried_treasure. Any difference in their results must therefore come from the key.
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        Structure mineshaft = atChunkCorner(), treasure = atChunkCorner();
        structures.register(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("mineshaft")), mineshaft);
        structures.register(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("buried_treasure")), treasure);
        // The registry is frozen before it is wrapped into the registry access the context reads.
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of(structures.freeze()));
        EarthGeoData data = EarthGeoData.require(config);
        // The dataset's mapper converts a point in Berlin and a point in the North Sea to block
        // coordinates.
        BlockCoordinate berlin = data.mapper().geoToBlock(52.52, 13.40), northSea = data.mapper().geoToBlock(55.0, 3.0);
        for (BlockCoordinate at : List.of(berlin, northSea)) {
            // The chunk is the block coordinate shifted right by 4. The biome check accepts every
            // biome, so only the policy can reject a start.
            var context = new Structure.GenerationContext(registries, generator, generator.getBiomeSource(), noise, null, 1L,
                    new ChunkPos(at.blockX() >> 4, at.blockZ() >> 4), LevelHeightAccessor.create(-64, 384), biome -> true);
            // Mineshafts are a disabled category, so no start is found on land or at sea.
            assertTrue(mineshaft.findValidGenerationPoint(context).isEmpty());
            // Comparing with == works because the loop visits the same two objects it was given:
            // buried treasure starts only at the land point.
            assertEquals(at == berlin, treasure.findValidGenerationPoint(context).isPresent());
        }
    }

    /**
     * A structure whose generation point is always the chunk's minimum corner at y 40, with an
     * empty piece builder. Left unfiltered, every chunk would yield a start.
     */
    private static Structure atChunkCorner() {
        return new Structure(new Structure.StructureSettings(HolderSet.direct())) {
            @Override
            protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
                return Optional.of(new GenerationStub(new BlockPos(context.chunkPos().getMinBlockX(), 40,
                        context.chunkPos().getMinBlockZ()), builder -> { }));
            }

            @Override
            public StructureType<?> type() {
                return null;
            }
        };
    }

    /** A worldgen height asked for inside a planning scope samples no noise the scope has already sampled. */
    static void scopedHeight() {
        // Each sample bumps the counter and returns 70 minus y, which is positive below y 70, so
        // the surface lies at 70.
        DensityFunction.SimpleFunction ground = new DensityFunction.SimpleFunction() {
            @Override public double compute(FunctionContext context) { samples++; return 70 - context.blockY(); }
            @Override public double minValue() { return -400; }
            @Override public double maxValue() { return 400; }
            @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
        };
        DensityFunction zero = DensityFunctions.constant(0);
        // Noise spans y -64 over 384 blocks. Every router slot is zero except final density, which
        // is the counting ground function.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), new NoiseRouter(zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero, zero, ground, zero, zero, zero),
                SurfaceRules.state(Blocks.STONE.defaultBlockState()), List.of(), 63, false, false, false, false);
        var generator = new NoiseBasedChunkGenerator(TestEarth.source(TestEarth.config(326, "")), Holder.direct(settings));
        RandomState noise = RandomState.create(settings, key -> Optional.empty(), 1L);
        LevelHeightAccessor world = LevelHeightAccessor.create(-64, 384);
        NativeVillageHeights heights = new NativeVillageHeights(generator, noise, world);
        // The first height call inside the scope samples the ground function, so before is
        // positive. getBaseHeight for the same column must then return 70 without sampling again.
        heights.withQueries(() -> {
            heights.height(5, 6, Heightmap.Types.WORLD_SURFACE_WG);
            int before = samples;
            assertEquals(70, generator.getBaseHeight(5, 6, Heightmap.Types.WORLD_SURFACE_WG, world, noise));
            assertTrue(before > 0 && samples == before);
            return null;
        });
    }
}
