// Stand-in for Minecraft's RuleBasedBlockStateProvider: the state of the first rule whose block test
// passes at the position, else the fallback's.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record RuleBasedBlockStateProvider(BlockStateProvider fallback, List<Rule> rules) {
    public BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos) {
        // Each rule here only checks the block at pos against a set; Minecraft's rules test a
        // BlockPredicate.
        for (Rule rule : rules)
            if (rule.ifTrue().contains(level.getBlockState(pos).getBlock())) return rule.then().getState(random, pos);
        return fallback.getState(random, pos);
    }

    /** A rule that applies where the block is one of ifTrue. */
    public record Rule(Set<Block> ifTrue, BlockStateProvider then) {
    }
}
