/*
 * Makes a chunk a village start only in EarthBiomeSource worlds with new capital starts enabled.
 * With the native planner it asks NaturalVillagePlanner about this one chunk. Otherwise it looks
 * the chunk up in the starts of the plan built by VillageSiteSelector.
 */
package garsavex.worldgen.structures;

import com.mojang.serialization.MapCodec;

import garsavex.mixin.StructurePlacementCalculatorAccessor;
import garsavex.worldgen.EarthBiomeSource;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Places village starts at the sites chosen by the geographic village planners. */
public final class GeographicVillagePlacement extends StructurePlacement {
    /**
     * The placement has no configurable fields, so the codec always decodes to a new default
     * instance.
     */
    public static final MapCodec<GeographicVillagePlacement> CODEC =
        MapCodec.unit(GeographicVillagePlacement::new);
    public static final StructurePlacementType<GeographicVillagePlacement> TYPE = () -> CODEC;

    public GeographicVillagePlacement() {
        // A frequency of 1.0 with no exclusion zone leaves the decision entirely to
        // isPlacementChunk.
        super(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT,
            1.0F, 172914, Optional.empty());
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState calculator, int x, int z) {
        if (!(((StructurePlacementCalculatorAccessor) calculator).garsavex$getBiomeSource()
            instanceof EarthBiomeSource source)
            || !source.config().villages().newCapitalStartsEnabled()) {
            return false;
        }
        if (source.config().villages().usesNativePlanner()) {
            // Checks this chunk directly instead of building the shared plan.
            return NaturalVillagePlanner.siteAtChunk(
                calculator.randomState(), new ChunkPos(x, z)) != null;
        }
        // The plan's starts are keyed by ChunkPos.asLong, so the chunk must be packed the same way
        // here.
        return VillageSiteSelector.plan(source, calculator.randomState())
            .starts().containsKey(ChunkPos.asLong(x, z));
    }

    @Override
    public StructurePlacementType<?> type() {
        return TYPE;
    }
}
