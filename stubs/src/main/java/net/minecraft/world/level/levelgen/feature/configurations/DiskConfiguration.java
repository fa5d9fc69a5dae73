// Stand-in for Minecraft's DiskConfiguration: what a disk places, over which blocks, how wide and deep.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedBlockStateProvider;

/**
 * Radius is a fixed int here; in Minecraft it is an IntProvider sampled for each placement.
 */
public record DiskConfiguration(RuleBasedBlockStateProvider stateProvider, Set<Block> target, int radius,
        int halfHeight) implements FeatureConfiguration {
}
