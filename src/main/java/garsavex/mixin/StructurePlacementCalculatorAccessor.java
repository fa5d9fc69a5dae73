/*
 * Exposes the biome source held by a chunk generator's structure state; callers read it by casting
 * to this accessor.
 */
package garsavex.mixin;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkGeneratorStructureState.class)
public interface StructurePlacementCalculatorAccessor {
    @Accessor("biomeSource") BiomeSource garsavex$getBiomeSource();
}
