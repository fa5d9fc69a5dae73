// Stand-in for Minecraft's StructurePlacement: decides which chunks may start a structure set, then
// thins them by frequency and keeps them clear of an excluded set.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class StructurePlacement {
    public static final Codec<StructurePlacement> CODEC = BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch(StructurePlacement::type, StructurePlacementType::codec);
    /** An offset of three ints, each within 16 blocks. */
    private static final Codec<Vec3i> OFFSET = Codec.intRange(-16, 16).listOf().comapFlatMap(
            values -> values.size() == 3 ? com.mojang.serialization.DataResult.success(new Vec3i(values.get(0),
                    values.get(1), values.get(2))) : com.mojang.serialization.DataResult.error(() -> "Not 3 ints: " + values),
            offset -> java.util.List.of(offset.getX(), offset.getY(), offset.getZ()));
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /** The fields every placement shares: offset, frequency reduction, frequency, salt, exclusion zone. */
    protected static <S extends StructurePlacement> RecordCodecBuilder<S, Vec3i> locateOffsetCodec() {
        return OFFSET.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset);
    }

    protected static <S extends StructurePlacement> RecordCodecBuilder<S, FrequencyReductionMethod> frequencyReductionCodec() {
        return FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method",
                FrequencyReductionMethod.DEFAULT).forGetter(StructurePlacement::frequencyReductionMethod);
    }

    protected static <S extends StructurePlacement> RecordCodecBuilder<S, Float> frequencyCodec() {
        return Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency);
    }

    protected static <S extends StructurePlacement> RecordCodecBuilder<S, Integer> saltCodec() {
        return Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt);
    }

    protected static <S extends StructurePlacement> RecordCodecBuilder<S, Optional<ExclusionZone>> exclusionZoneCodec() {
        return ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone);
    }

    protected Vec3i locateOffset() { return locateOffset; }
    protected FrequencyReductionMethod frequencyReductionMethod() { return frequencyReductionMethod; }
    protected float frequency() { return frequency; }
    protected int salt() { return salt; }
    protected Optional<ExclusionZone> exclusionZone() { return exclusionZone; }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        return isPlacementChunk(state, x, z) && applyAdditionalChunkRestrictions(x, z, state.getLevelSeed())
                && applyInteractionsWithOtherStructures(state, x, z);
    }

    public boolean applyAdditionalChunkRestrictions(int x, int z, long seed) {
        return frequency >= 1.0F || frequencyReductionMethod.shouldGenerate(seed, salt, x, z, frequency);
    }

    public boolean applyInteractionsWithOtherStructures(ChunkGeneratorStructureState state, int x, int z) {
        return exclusionZone.isEmpty() || !exclusionZone.get().isPlacementForbidden(state, x, z);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);

    public abstract StructurePlacementType<?> type();

    /** Keeps a chunk when a draw seeded by the world seed, salt and chunk falls under the frequency. */
    public enum FrequencyReductionMethod implements StringRepresentable {
        /**
         * Only default exists here; Minecraft also has legacy_type_1, legacy_type_2 and
         * legacy_type_3, which seed their draws differently.
         */
        DEFAULT("default");

        public static final Codec<FrequencyReductionMethod> CODEC =
                StringRepresentable.fromEnum(FrequencyReductionMethod::values);
        private final String id;

        FrequencyReductionMethod(String id) {
            this.id = id;
        }

        public boolean shouldGenerate(long seed, int salt, int x, int z, float frequency) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureWithSalt(seed, x, z, salt);
            return random.nextFloat() < frequency;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    /** Forbids starts within chunkCount chunks of a start of another set. */
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFileCodec.create(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, false).fieldOf("other_set")
                        .forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount))
                .apply(i, ExclusionZone::new));

        boolean isPlacementForbidden(ChunkGeneratorStructureState state, int x, int z) {
            return state.hasStructureChunkInRange(otherSet, x, z, chunkCount);
        }
    }
}
