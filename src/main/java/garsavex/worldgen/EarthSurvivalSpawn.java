/*
 * Picks a survival spawn from eight fixed geographic candidates, starting at an index derived from
 * the seed and wrapping around. A candidate's chunk center must be fully covered land at least 24
 * from the coast. The 3×3 chunks around it must show at least 3 log blocks and 32 grass blocks
 * near the surface. After that, up to 16 offsets around the center go through inspect, and the
 * first one that passes wins. If no candidate passes, select throws instead of editing terrain.
 */
package garsavex.worldgen;

import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class EarthSurvivalSpawn {
    /**
     * Geographic pairs, in the order geoToBlock takes them. The array order sets the try order
     * after the seeded start.
     */
    private static final double[][] CANDIDATES = {
            {55.70, 13.50}, {52.00, -1.00}, {50.00, 10.00}, {48.00, 3.00},
            {42.00, -76.00}, {44.00, -89.00}, {-37.80, 175.30}, {62.00, 15.00}
    };

    /**
     * candidatesGenerated counts the candidates tried, including the winner. inspect fills the
     * counts with zeros and select supplies the real ones.
     */
    public record Selection(BlockPos position, int candidatesGenerated, int logBlocks, int grassBlocks,
                            int localRelief) {
    }

    private EarthSurvivalSpawn() {
    }

    public static Selection select(ServerLevel level, EarthBiomeSource biomes) {
        EarthGeoData geodata = EarthGeoData.require(biomes.config());
        // floorMod keeps the start index in 0..7 even when the mixed seed is negative.
        int first = Math.floorMod(mix(level.getSeed()), CANDIDATES.length);
        for (int passed = 0; passed < CANDIDATES.length; passed++) {
            double[] point = CANDIDATES[(first + passed) % CANDIDATES.length];
            BlockCoordinate block = geodata.mapper().geoToBlock(point[0], point[1]);
            // The shift floors toward negative infinity, so block -5 maps to chunk -1, whose
            // center is block -8.
            int chunkX = block.blockX() >> 4;
            int chunkZ = block.blockZ() >> 4;
            int centerX = chunkX * 16 + 8;
            int centerZ = chunkZ * 16 + 8;
            if (geodata.coverage(centerX + 0.5, centerZ + 0.5) != 1.0 || !geodata.isLand(centerX, centerZ)) {
                continue;
            }
            if (geodata.getSignedCoastDistance(centerX + 0.5, centerZ + 0.5) < 24.0) {
                continue;
            }
            int logs = 0;
            int grass = 0;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // getChunk can load or generate each of the nine chunks scanned here.
                    LevelChunk chunk = level.getChunk(chunkX + dx, chunkZ + dz);
                    for (int lz = 0; lz < 16; lz++) {
                        for (int lx = 0; lx < 16; lx++) {
                            int x = (chunkX + dx) * 16 + lx;
                            int z = (chunkZ + dz) * 16 + lz;
                            int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
                            // Scans a slice from max(seaLevel - 1, top - 24) up to top inclusive.
                            // When top is below seaLevel - 1 the loop body never runs.
                            for (int y = Math.max(level.getSeaLevel() - 1, top - 24); y <= top; y++) {
                                BlockState state = chunk.getBlockState(pos.set(x, y, z));
                                if (state.is(BlockTags.LOGS)) {
                                    logs++;
                                }
                                if (state.is(Blocks.GRASS_BLOCK)) {
                                    grass++;
                                }
                            }
                        }
                    }
                }
            }
            if (logs >= 3 && grass >= 32) {
                // The offsets -6, -2, 2 and 6 on each axis form a 4×4 grid, checked row by row
                // along z.
                for (int dz = -6; dz <= 6; dz += 4) {
                    for (int dx = -6; dx <= 6; dx += 4) {
                        Selection safe = inspect(level, geodata, centerX + dx, centerZ + dz);
                        if (safe != null) {
                            return new Selection(safe.position(), passed + 1, logs, grass, safe.localRelief());
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("No naturally safe survival spawn in eight bounded geographic candidates; terrain was not modified");
    }

    /**
     * Needs ground at or above sea level, at least two below the build limit and inside the
     * border. It also needs dirt or sand support and a dry, open feet and head space. Every column
     * in the 21×21 square must be land, within 4 of y, at or above sea level, and free of fluid
     * below the surface. The per-column limit still allows a spread of 8, so the relief check caps
     * it at 5.
     */
    public static Selection inspect(ServerLevel level, EarthGeoData geodata, int x, int z) {
        int y = ground(level, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        if (y < level.getSeaLevel() || y >= level.getMaxBuildHeight() - 2
                || !level.getWorldBorder().isWithinBounds(pos)) {
            return null;
        }
        BlockState support = level.getBlockState(pos.below());
        if ((!support.is(BlockTags.DIRT) && !support.is(BlockTags.SAND))
                || !dryClear(level, pos) || !dryClear(level, pos.above())) {
            return null;
        }
        int low = y;
        int high = y;
        for (int dz = -10; dz <= 10; dz++) {
            for (int dx = -10; dx <= 10; dx++) {
                int sampleX = x + dx;
                int sampleZ = z + dz;
                if (!geodata.isLand(sampleX, sampleZ)) {
                    return null;
                }
                int surface = ground(level, sampleX, sampleZ);
                if (surface < level.getSeaLevel() || Math.abs(surface - y) > 4
                        || !level.getFluidState(new BlockPos(sampleX, surface - 1, sampleZ)).isEmpty()) {
                    return null;
                }
                low = Math.min(low, surface);
                high = Math.max(high, surface);
            }
        }
        if (high - low > 5) {
            return null;
        }
        return new Selection(pos, 0, 0, 0, high - low);
    }

    /**
     * The three listed blocks are refused even when the collision and fluid checks pass.
     */
    private static boolean dryClear(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty()
                && !state.is(Blocks.POWDER_SNOW) && !state.is(Blocks.FIRE)
                && !state.is(Blocks.SWEET_BERRY_BUSH);
    }

    /**
     * Starts from the heightmap that ignores leaves, then steps down past logs and leaves so that
     * tree tops do not count as ground. It stops at sea level or one above the minimum build
     * height.
     */
    private static int ground(ServerLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (y > level.getSeaLevel() && y > level.getMinBuildHeight() + 1) {
            BlockState state = level.getBlockState(pos.set(x, y - 1, z));
            if (!state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)) {
                return y;
            }
            y--;
        }
        return y;
    }

    /**
     * Scrambles the seed with xor-shift and multiply rounds, so nearby seeds spread across
     * different start candidates.
     */
    private static long mix(long seed) {
        long value = (seed ^ (seed >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
