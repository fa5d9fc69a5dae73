/*
 * Mixin interface on the server chunk cache; callers cast the cache to it to request a chunk
 * future directly.
 */
package garsavex.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the host chunk-status future request.
 */
@Mixin(ServerChunkCache.class)
public interface ServerChunkManagerFutureInvoker {
    /**
     * Takes chunk coordinates, a target status and a load flag, and returns a future that
     * completes with a ChunkResult.
     */
    @Invoker("getChunkFutureMainThread")
    CompletableFuture<ChunkResult<ChunkAccess>> garsavex$requestChunk(
            int chunkX, int chunkZ, ChunkStatus targetStatus, boolean load);
}
