// Stand-in for Minecraft's ConcentricRingsStructurePlacement: starts at the ring positions the
// structure state works out for this placement.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    public static final MapCodec<ConcentricRingsStructurePlacement> CODEC = RecordCodecBuilder.<ConcentricRingsStructurePlacement>mapCodec(
            i -> i.group(StructurePlacement.<ConcentricRingsStructurePlacement>locateOffsetCodec(), frequencyReductionCodec(), frequencyCodec(),
                    saltCodec(), exclusionZoneCodec(),
                    Codec.intRange(0, 1023).fieldOf("distance").forGetter(ConcentricRingsStructurePlacement::distance),
                    Codec.intRange(0, 1023).fieldOf("spread").forGetter(ConcentricRingsStructurePlacement::spread),
                    Codec.intRange(1, 4095).fieldOf("count").forGetter(ConcentricRingsStructurePlacement::count),
                    RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("preferred_biomes")
                            .forGetter(ConcentricRingsStructurePlacement::preferredBiomes))
                    .apply(i, ConcentricRingsStructurePlacement::new));
    private final int distance;
    private final int spread;
    private final int count;
    private final HolderSet<Biome> preferredBiomes;

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int distance, int spread, int count,
            HolderSet<Biome> preferredBiomes) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
        this.preferredBiomes = preferredBiomes;
    }

    public int distance() { return distance; }
    public int spread() { return spread; }
    public int count() { return count; }
    public HolderSet<Biome> preferredBiomes() { return preferredBiomes; }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        List<ChunkPos> ring = state.getRingPositionsFor(this);
        return ring != null && ring.contains(new ChunkPos(x, z));
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.CONCENTRIC_RINGS;
    }
}
