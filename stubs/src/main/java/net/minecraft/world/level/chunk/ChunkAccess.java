// Stand-in for Minecraft's ChunkAccess: the blocks of one 16-wide column of the world, kept as palette
// indices, with heightmaps answered by scanning the column.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> paletteIds = new HashMap<>();
    private final short[] blocks;
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private volatile BiomeResolver biomes;
    private final Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts = new java.util.LinkedHashMap<>();

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heights) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heights;
        this.blocks = new short[16 * 16 * heights.getHeight()];
        id(Blocks.AIR.defaultBlockState());
    }

    private int id(BlockState state) {
        return paletteIds.computeIfAbsent(state, s -> {
            palette.add(s);
            return palette.size() - 1;
        });
    }

    private int index(int x, int y, int z) {
        return ((y - getMinBuildHeight()) * 16 + (z & 15)) * 16 + (x & 15);
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public synchronized BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return palette.get(blocks[index(pos.getX(), pos.getY(), pos.getZ())]);
    }

    /** Sets a block and returns the one it replaced (null when outside the height range). */
    public synchronized BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        // The moved flag is ignored; the game's LevelChunk hands it on to block placement and
        // removal, and returns null when the state is unchanged, where this returns the old state.
        if (isOutsideBuildHeight(pos.getY())) return null;
        int index = index(pos.getX(), pos.getY(), pos.getZ());
        BlockState previous = palette.get(blocks[index]);
        blocks[index] = (short) id(state);
        return previous;
    }

    /**
     * The y of the topmost block the heightmap counts, or one below the bottom when none (as the game's
     * chunks answer; levels and regions answer the first free y above it).
     */
    public synchronized int getHeight(Heightmap.Types type, int localX, int localZ) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(palette.get(blocks[index(localX, y, localZ)]))) return y;
        }
        return getMinBuildHeight() - 1;
    }

    public synchronized java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() {
        return java.util.Map.copyOf(structureStarts);
    }

    public synchronized net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return structureStarts.get(structure);
    }

    public synchronized void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure,
            net.minecraft.world.level.levelgen.structure.StructureStart start) {
        structureStarts.put(structure, start);
    }

    private final Map<net.minecraft.world.level.levelgen.structure.Structure,
            it.unimi.dsi.fastutil.longs.LongSet> structureReferences = new java.util.LinkedHashMap<>();

    /** The chunks (packed) holding starts of each structure whose pieces reach this chunk. */
    public synchronized Map<net.minecraft.world.level.levelgen.structure.Structure,
            it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() {
        // Nothing in this stub adds to the map, so this is always empty; the game's chunks gain
        // references during the structure_references step.
        return Map.copyOf(structureReferences);
    }

    /** The biome at a quart position, from the level this chunk was made for. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // Unlike the game's chunks, which read biomes stored in their sections, this asks the
        // resolver on each call and throws without one.
        if (biomes == null) throw new IllegalStateException("Chunk has no biome source");
        return biomes.getNoiseBiome(quartX, quartY, quartZ);
    }

    /** Biome lookup by quart position. */
    public interface BiomeResolver {
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }

    public void setBiomeResolver(BiomeResolver resolver) {
        biomes = resolver;
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus value) {
        status = value;
    }
}
