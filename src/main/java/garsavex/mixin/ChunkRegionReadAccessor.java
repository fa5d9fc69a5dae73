/*
 * Accessor over WorldGenRegion's private cache and generatingStep fields. Casting a region to this
 * interface lets code read the surrounding chunk holders and the chunk step the region was built
 * for.
 */
package garsavex.mixin;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the region's chunk holder cache and its generation step. */
@Mixin(WorldGenRegion.class)
public interface ChunkRegionReadAccessor {
    @Accessor("cache") StaticCache2D<GenerationChunkHolder> garsavex$getChunks();

    @Accessor("generatingStep") ChunkStep garsavex$getGenerationStep();
}
