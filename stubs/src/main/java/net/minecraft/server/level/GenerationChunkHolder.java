// Stand-in for Minecraft's GenerationChunkHolder: a chunk position with the chunk generated there so far.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class GenerationChunkHolder {
    private final ChunkPos pos;
    private volatile ChunkAccess chunk;

    public GenerationChunkHolder(ChunkPos pos, ChunkAccess chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** The chunk when it has reached the status, else null. */
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        ChunkAccess current = chunk;
        return current != null && current.getPersistedStatus().isOrAfter(status) ? current : null;
    }

    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    public void replace(ChunkAccess value) {
        chunk = value;
    }
}
