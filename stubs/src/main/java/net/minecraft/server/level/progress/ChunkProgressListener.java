// Stand-in for Minecraft's ChunkProgressListener: told as spawn-area chunks are prepared.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface ChunkProgressListener {
    ChunkProgressListener NONE = new ChunkProgressListener() {
    };

    default void updateSpawnPos(ChunkPos center) {
    }

    default void onStatusChange(ChunkPos pos, ChunkStatus status) {
    }

    default void start() {
    }

    default void stop() {
    }
}
