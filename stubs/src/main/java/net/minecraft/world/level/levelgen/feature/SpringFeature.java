// Stand-in for Minecraft's SpringFeature: sets a fluid source in a rock pocket with the configured
// number of rock sides and open sides.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;

public class SpringFeature extends Feature<SpringConfiguration> {
    public SpringFeature(Codec<SpringConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<SpringConfiguration> context) {
        SpringConfiguration config = context.config();
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        if (!config.validBlocks.contains(level.getBlockState(origin.above()).getBlock())) return false;
        if (config.requiresBlockBelow && !config.validBlocks.contains(level.getBlockState(origin.below()).getBlock()))
            return false;
        if (!level.getBlockState(origin).isAir() && !config.validBlocks.contains(level.getBlockState(origin).getBlock()))
            return false;
        int rock = 0;
        int holes = 0;
        for (BlockPos side : new BlockPos[] {origin.west(), origin.east(), origin.north(), origin.south(), origin.below()}) {
            if (config.validBlocks.contains(level.getBlockState(side).getBlock())) rock++;
            else if (level.getBlockState(side).isAir()) holes++;
        }
        if (rock != config.rockCount || holes != config.holeCount) return false;
        // Only the block is set; Minecraft also schedules a fluid tick here so the source starts
        // to flow.
        level.setBlock(origin, config.state.createLegacyBlock(), 2);
        return true;
    }
}
