// Stand-in for the game's tree decoration: plain oak trees on grass, placed by the stand-in server's decoration step.
package net.neoforged.fml.startup.server;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Up to {@code count} trees per chunk (each kept with {@code chance} in 8): a log trunk of 4 to 6 on a
 * grass block, with leaves around its top. Trees stand 2 blocks inside the chunk, so they touch no neighbour.
 */
final class PlainTrees extends Feature<NoneFeatureConfiguration> {
    private final int count;
    private final int chance;

    PlainTrees(int count, int chance) {
        super(NoneFeatureConfiguration.CODEC);
        this.count = count;
        this.chance = chance;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        boolean placed = false;
        for (int i = 0; i < count; i++) {
            int x = context.origin().getX() + 2 + random.nextInt(12), z = context.origin().getZ() + 2 + random.nextInt(12);
            int height = 4 + random.nextInt(3);
            if (random.nextInt(8) >= chance) continue;
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            if (!level.getBlockState(new BlockPos(x, y - 1, z)).is(Blocks.GRASS_BLOCK)) continue;
            BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
            for (int dy = height - 2; dy <= height; dy++) {
                int radius = dy == height ? 1 : 2;
                for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = new BlockPos(x + dx, y + dy, z + dz);
                    if (Math.abs(dx) + Math.abs(dz) < 2 * radius && level.getBlockState(pos).isAir()) level.setBlock(pos, leaves, 2);
                }
            }
            for (int dy = 0; dy < height; dy++) level.setBlock(new BlockPos(x, y + dy, z), Blocks.OAK_LOG.defaultBlockState(), 2);
            level.setBlock(new BlockPos(x, y - 1, z), Blocks.DIRT.defaultBlockState(), 2);
            placed = true;
        }
        return placed;
    }
}
