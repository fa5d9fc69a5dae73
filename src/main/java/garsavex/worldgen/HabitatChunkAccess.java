/*
 * Looks up a chunk that already exists at a chunk position, without asking for it to be generated.
 * On a live ServerLevel the X coordinate is folded through the cylinder layout and the chunk
 * source is asked only for a chunk that is present now. Inside a WorldGenRegion, a mixin accessor
 * exposes the region's generation step and chunk cache. A chunk is returned only if the status
 * guaranteed at its distance from the region center is at least NOISE; every other case gives
 * null.
 */
package garsavex.worldgen;

import garsavex.mixin.ChunkRegionReadAccessor;
import garsavex.worldgen.boundary.EarthCylinderLayout;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Read-only access to chunks already available in the active generation context.
 */
public final class HabitatChunkAccess {
    private HabitatChunkAccess() {}

    /**
     * A null cylinder turns off X folding and wrapping.
     */
    public static ChunkAccess availableChunk(ServerLevelAccessor world, int chunkX, int chunkZ, EarthCylinderLayout cylinder) {
        if (world instanceof ServerLevel server) {
            int sourceX = cylinder == null ? chunkX : cylinder.foldChunkX(chunkX);
            return server.getChunkSource().getChunkNow(sourceX, chunkZ);
        }
        if (!(world instanceof WorldGenRegion region)) return null;
        ChunkRegionReadAccessor access = (ChunkRegionReadAccessor) region;
        ChunkDependencies dependencies = access.garsavex$getGenerationStep().directDependencies();
        ChunkPos center = region.getCenter();
        int distance = center.getChessboardDistance(chunkX, chunkZ);
        // Out-of-range X is wrapped to the copy nearest the center: with width 100, center.x 10
        // and chunkX 105, floorMod(145, 100) - 50 = -5, so chunkX becomes 5.
        if (distance >= dependencies.size() && cylinder != null) {
            int width = cylinder.widthChunks();
            int wrappedDelta = Math.floorMod(chunkX - center.x + width / 2, width) - width / 2;
            chunkX = center.x + wrappedDelta;
            distance = center.getChessboardDistance(chunkX, chunkZ);
        }
        // Beyond the step's dependency radius the region holds no chunk for this position.
        if (distance >= dependencies.size()) return null;
        ChunkStatus requirement = dependencies.get(distance);
        // The status guaranteed at this ring must be NOISE or later, otherwise the chunk may not
        // have terrain yet.
        if (!requirement.isOrAfter(ChunkStatus.NOISE)) return null;
        StaticCache2D<GenerationChunkHolder> chunks = access.garsavex$getChunks();
        if (!chunks.contains(chunkX, chunkZ)) return null;
        GenerationChunkHolder holder = chunks.get(chunkX, chunkZ);
        return holder == null ? null : holder.getChunkIfPresentUnchecked(requirement);
    }
}
