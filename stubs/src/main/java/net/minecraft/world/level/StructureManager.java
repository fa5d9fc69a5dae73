// Stand-in for Minecraft's StructureManager: the structure view of a level while generating.
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    /** Whether the world generates structures at all (a stand-in manager always does). */
    public boolean shouldGenerateStructures() {
        return true;
    }

    /** Hands over the valid starts of the structure held by the given (packed) chunks. */
    public void fillStartsForStructure(net.minecraft.world.level.levelgen.structure.Structure structure,
            it.unimi.dsi.fastutil.longs.LongSet chunks,
            java.util.function.Consumer<net.minecraft.world.level.levelgen.structure.StructureStart> consumer) {
        chunks.forEach(packed -> {
            ChunkPos pos = new ChunkPos(packed);
            var start = level.getChunk(pos.x, pos.z).getStartForStructure(structure);
            if (start != null && start.isValid()) consumer.accept(start);
        });
    }
}
