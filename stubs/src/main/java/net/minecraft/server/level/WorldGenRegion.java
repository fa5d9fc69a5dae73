// Stand-in for Minecraft's WorldGenRegion: the chunks around one chunk being generated, readable and
// writable while that generation step runs.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkAccess center;
    private final ServerLevel level;
    private final ChunkStep generatingStep;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep,
            ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.generatingStep = generatingStep;
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        if (!cache.contains(chunkX, chunkZ)) {
            throw new IllegalStateException("Requested chunk unavailable during world generation: " + chunkX + ", " + chunkZ);
        }
        GenerationChunkHolder holder = cache.get(chunkX, chunkZ);
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresentUnchecked(ChunkStatus.EMPTY);
        if (chunk == null) throw new IllegalStateException("Chunk not generated: " + chunkX + ", " + chunkZ);
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        // The flags and recursionLeft are ignored, and any chunk in the cache can be written;
        // Minecraft checks the generating step's write radius and refuses writes outside it.
        BlockState previous = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false);
        return previous != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
