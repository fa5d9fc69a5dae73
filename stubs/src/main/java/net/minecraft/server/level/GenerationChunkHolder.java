// Stand-in for Minecraft's GenerationChunkHolder: the chunk generated at a position so far.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class GenerationChunkHolder {
    private final ChunkAccess chunk;

    public GenerationChunkHolder(ChunkPos pos, ChunkAccess chunk) {
        this.chunk = chunk;
    }

    /** The chunk when it has reached the status, else null. */
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        ChunkAccess current = chunk;
        return current != null && current.getPersistedStatus().isOrAfter(status) ? current : null;
    }
}
