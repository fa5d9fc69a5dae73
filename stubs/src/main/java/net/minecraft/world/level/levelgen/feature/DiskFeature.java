// Stand-in for Minecraft's DiskFeature: replaces target blocks in a round disk around the origin.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;

public class DiskFeature extends Feature<DiskConfiguration> {
    public DiskFeature(Codec<DiskConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<DiskConfiguration> context) {
        DiskConfiguration config = context.config();
        BlockPos origin = context.origin();
        WorldGenLevel level = context.level();
        int r = config.radius();
        int top = origin.getY() + config.halfHeight();
        int bottom = origin.getY() - config.halfHeight() - 1;
        boolean placed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-r, 0, -r), origin.offset(r, 0, r))) {
            int dx = pos.getX() - origin.getX();
            int dz = pos.getZ() - origin.getZ();
            if (dx * dx + dz * dz > r * r) continue;
            for (int y = top; y > bottom; y--) {
                cursor.set(pos.getX(), y, pos.getZ());
                // The target test here is whether the block at the cursor is in a set; Minecraft
                // tests the configured BlockPredicate at that position.
                if (!config.target().contains(level.getBlockState(cursor).getBlock())) continue;
                level.setBlock(cursor, config.stateProvider().getState(level, context.random(), cursor), 2);
                placed = true;
            }
        }
        return placed;
    }
}
