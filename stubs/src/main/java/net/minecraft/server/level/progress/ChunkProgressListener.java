// Stand-in for Minecraft's ChunkProgressListener: what level creation reports spawn-area progress to;
// the stand-in reports none.
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
    ChunkProgressListener NONE = new ChunkProgressListener() {
    };
}
