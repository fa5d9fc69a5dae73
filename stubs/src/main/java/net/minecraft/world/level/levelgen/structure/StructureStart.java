// Stand-in for Minecraft's StructureStart: a structure's pieces started in one chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0,
            new PiecesContainer(List.of()));
    private final Structure structure;
    private final PiecesContainer pieceContainer;

    /**
     * chunkPos and references are dropped in this stub; Minecraft's StructureStart keeps them for
     * getChunkPos and getReferences.
     */
    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    public Structure getStructure() {
        return structure;
    }
}
