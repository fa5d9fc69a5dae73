// Stand-in for Minecraft's WorldCarver: cuts caves out of a chunk as ellipsoids. Each block inside the
// ellipsoid, within the chunk and not skipped by the checker, is carved to air (to lava below y -55) once.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.levelgen.Aquifer;

public abstract class WorldCarver<C extends CarverConfiguration> {
    protected boolean carveEllipsoid(CarvingContext context, C config, ChunkAccess chunk,
            Function<BlockPos, Holder<Biome>> posToBiome, Aquifer aquifer, double centerX, double centerY,
            double centerZ, double horizontalRadius, double verticalRadius, CarvingMask mask,
            CarveSkipChecker skipChecker) {
        ChunkPos pos = chunk.getPos();
        int minX = Math.max((int) Math.floor(centerX - horizontalRadius) - 1, pos.getMinBlockX());
        int maxX = Math.min((int) Math.floor(centerX + horizontalRadius) + 1, pos.getMaxBlockX());
        int minY = Math.max((int) Math.floor(centerY - verticalRadius) - 1, context.getMinGenY() + 1);
        int maxY = Math.min((int) Math.floor(centerY + verticalRadius) + 1, context.getMinGenY() + context.getGenDepth() - 8);
        int minZ = Math.max((int) Math.floor(centerZ - horizontalRadius) - 1, pos.getMinBlockZ());
        int maxZ = Math.min((int) Math.floor(centerZ + horizontalRadius) + 1, pos.getMaxBlockZ());
        boolean carved = false;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            double dx = (x + 0.5 - centerX) / horizontalRadius;
            for (int z = minZ; z <= maxZ; z++) {
                double dz = (z + 0.5 - centerZ) / horizontalRadius;
                if (dx * dx + dz * dz >= 1.0) continue;
                for (int y = maxY; y > minY; y--) {
                    double dy = (y - 0.5 - centerY) / verticalRadius;
                    if (skipChecker.shouldSkip(context, dx, dy, dz, y) || mask.get(x, y, z)) continue;
                    mask.set(x, y, z);
                    BlockState state = chunk.getBlockState(at.set(x, y, z));
                    if (!config.canReplace(state)) continue;
                    // The lava level is fixed at y -55 here and the aquifer argument goes unused,
                    // so no block is carved to water. Minecraft reads the lava level from the
                    // carver configuration and asks the aquifer what substance fills each carved
                    // block.
                    chunk.setBlockState(at, y <= -55 ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState(), false);
                    carved = true;
                }
            }
        }
        return carved;
    }

    /** Decides, from the offset scaled to the ellipsoid's radii, whether a block stays uncarved. */
    public interface CarveSkipChecker {
        boolean shouldSkip(CarvingContext context, double x, double y, double z, int blockY);
    }
}
