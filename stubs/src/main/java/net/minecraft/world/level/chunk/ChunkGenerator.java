// Stand-in for Minecraft's ChunkGenerator: fills chunks with terrain and surface blocks from a biome source;
// generators are written as JSON dispatched on "type".
package net.minecraft.world.level.chunk;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        private Codec<ChunkGenerator> dispatch() {
            bootstrap();
            return BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatch(ChunkGenerator::codec, codec -> codec);
        }

        @Override
        public DataResult<ChunkGenerator> read(DynamicOps<?> ops, JsonElement input) {
            return dispatch().read(ops, input);
        }

        @Override
        public DataResult<JsonElement> write(DynamicOps<?> ops, ChunkGenerator value) {
            return dispatch().write(ops, value);
        }
    };

    private static boolean bootstrapped;

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    /** Registers the game's generator types. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // Only noise is registered; the game also registers flat and debug, so those types fail to
        // decode with this codec.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, ResourceLocation.withDefaultNamespace("noise"), NoiseBasedChunkGenerator.CODEC);
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structures, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structures, RandomState randomState,
            ChunkAccess chunk);

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    public net.minecraft.world.level.biome.BiomeGenerationSettings getBiomeGenerationSettings(
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    /** The biome's spawn list of the category (structures' own spawn lists are not stood in). */
    public net.minecraft.util.random.WeightedRandomList<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> getMobsAt(
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome, StructureManager structures,
            net.minecraft.world.entity.MobCategory category, net.minecraft.core.BlockPos pos) {
        return biome.value().getMobSettings().getMobs(category);
    }

    /**
     * Structure starts: for each set whose placement takes the chunk, its structures are tried in
     * the listed order (the game draws them by weight) until one gives a valid start, which the
     * chunk keeps.
     */
    public void createStructures(net.minecraft.core.RegistryAccess registryAccess, ChunkGeneratorStructureState state,
            StructureManager structures, ChunkAccess chunk,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        for (var set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x, pos.z)) continue;
            for (var entry : set.value().structures()) {
                var structure = entry.structure().value();
                // The reference count is always 0 here; the game passes the references already
                // held by a start of the same structure in this chunk.
                var start = structure.generate(registryAccess, this, biomeSource, state.randomState(), templates,
                        state.getLevelSeed(), pos, 0, chunk, structure.biomes()::contains);
                if (start.isValid()) {
                    chunk.setStartForStructure(structure, start);
                    break;
                }
            }
        }
    }

    /**
     * Places, step by step, the features of the biome at the chunk's centre, each from the chunk's
     * corner with a random seeded from the decoration seed, the feature's index and the step.
     */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk,
            StructureManager structures) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        var origin = new net.minecraft.core.BlockPos(pos.getMinBlockX(), chunk.getMinBuildHeight(), pos.getMinBlockZ());
        var biome = chunk.getNoiseBiome(pos.getMinBlockX() + 8 >> 2, 0, pos.getMinBlockZ() + 8 >> 2);
        var steps = getBiomeGenerationSettings(biome).features();
        var random = new net.minecraft.world.level.levelgen.WorldgenRandom(
                new net.minecraft.world.level.levelgen.XoroshiroRandomSource(0L));
        long seed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        for (int step = 0; step < steps.size(); step++) {
            int index = 0;
            for (var feature : steps.get(step)) {
                random.setFeatureSeed(seed, index++, step);
                // The game gathers the features of every biome in this and the eight neighbouring
                // chunks, places structure pieces before each step's features, seeds each feature
                // by its index in the generator's step-wide list, and places through a biome
                // check; none of that is done here.
                feature.value().place(level, this, random, origin);
            }
        }
    }
}
