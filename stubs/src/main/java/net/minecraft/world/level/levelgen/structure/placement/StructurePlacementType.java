// Stand-in for Minecraft's StructurePlacementType: names the codec of one kind of structure placement.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

public interface StructurePlacementType<P extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = () -> RandomSpreadStructurePlacement.CODEC;
    StructurePlacementType<ConcentricRingsStructurePlacement> CONCENTRIC_RINGS = () -> ConcentricRingsStructurePlacement.CODEC;

    MapCodec<P> codec();
}
