// Stand-in for Minecraft's ChunkDependencies: the status each neighbouring chunk needs, by chessboard distance.
package net.minecraft.world.level.chunk.status;

import java.util.List;

public final class ChunkDependencies {
    private final List<ChunkStatus> byDistance;

    public ChunkDependencies(List<ChunkStatus> byDistance) {
        this.byDistance = List.copyOf(byDistance);
    }

    public int size() {
        return byDistance.size();
    }

    public ChunkStatus get(int distance) {
        return byDistance.get(distance);
    }
}
