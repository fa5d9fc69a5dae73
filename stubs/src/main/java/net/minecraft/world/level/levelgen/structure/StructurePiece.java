// Stand-in for Minecraft's StructurePiece: a boxed part of a structure, which can be read from a saved tag.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    /**
     * type and genDepth are discarded in this stub, and the tag constructor never reads a depth;
     * Minecraft keeps both, taking the depth from the tag's GD entry.
     */
    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** Reads the box a saved piece tag holds. */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, 0, box(tag.getIntArray("BB")));
    }

    private static BoundingBox box(int[] values) {
        if (values.length != 6) throw new IllegalArgumentException("Invalid saved piece bounds");
        return new BoundingBox(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void move(int dx, int dy, int dz) {
        boundingBox.move(dx, dy, dz);
    }
}
