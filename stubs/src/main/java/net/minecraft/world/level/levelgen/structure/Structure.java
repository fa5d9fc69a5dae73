// Stand-in for Minecraft's Structure: settings, a generation context, and starts built from the
// generation point the subclass finds, kept only when the biome at that point is allowed.
package net.minecraft.world.level.levelgen.structure;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    public static final Codec<Structure> DIRECT_CODEC = BuiltInRegistries.STRUCTURE_TYPE.byNameCodec()
            .dispatch(Structure::type, StructureType::codec);
    private static final Codec<JsonElement> ANY = Codec.of(DataResult::success, json -> json);

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /**
     * Spawn overrides are kept as their JSON, keyed by mob category name: the mod never reads them.
     */
    public record StructureSettings(HolderSet<Biome> biomes, Map<String, JsonElement> spawnOverrides,
            GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(StructureSettings::biomes),
                Codec.unboundedMap(Codec.STRING, ANY).fieldOf("spawn_overrides").forGetter(StructureSettings::spawnOverrides),
                GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(StructureSettings::step),
                TerrainAdjustment.CODEC.optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                        .forGetter(StructureSettings::terrainAdaptation)).apply(i, StructureSettings::new));

        public StructureSettings(HolderSet<Biome> biomes) {
            this(biomes, Map.of(), GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.NONE);
        }
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(
            RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    /**
     * The game's Structure also offers step() and spawnOverrides() accessors, which this stub
     * leaves to the settings field.
     */
    public HolderSet<Biome> biomes() { return settings.biomes(); }
    public TerrainAdjustment terrainAdaptation() { return settings.terrainAdaptation(); }

    /** Terrain adaptation reaches 12 blocks beyond the pieces. */
    public BoundingBox adjustBoundingBox(BoundingBox box) {
        return terrainAdaptation() != TerrainAdjustment.NONE ? box.inflatedBy(12) : box;
    }

    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, chunkGenerator, biomeSource, randomState,
                templates, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            StructureStart start = new StructureStart(this, chunkPos, references, stub.get().getPiecesBuilder().build());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** The generation point, kept only when the biome at it passes the context's biome test. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> {
            BlockPos pos = stub.position();
            Holder<Biome> biome = context.biomeSource().getNoiseBiome(Math.floorDiv(pos.getX(), 4),
                    Math.floorDiv(pos.getY(), 4), Math.floorDiv(pos.getZ(), 4), context.randomState().sampler());
            return context.validBiome().test(biome);
        });
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
            BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager,
            WorldgenRandom random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
            Predicate<Holder<Biome>> validBiome) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    random(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        /** A random seeded from the world seed and the chunk, as large features are. */
        private static WorldgenRandom random(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, chunkPos.x, chunkPos.z);
            return random;
        }
    }

    public record GenerationStub(BlockPos position,
            Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }

        public StructurePiecesBuilder getPiecesBuilder() {
            return generator.map(consumer -> {
                StructurePiecesBuilder builder = new StructurePiecesBuilder();
                consumer.accept(builder);
                return builder;
            }, builder -> builder);
        }
    }
}
