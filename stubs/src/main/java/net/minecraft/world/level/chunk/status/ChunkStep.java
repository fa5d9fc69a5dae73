// Stand-in for Minecraft's ChunkStep: one generation step, the status it reaches and what its neighbours need.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies,
        ChunkDependencies accumulatedDependencies) {
}
