// Stand-in for Minecraft's CarverConfiguration: what a carver may replace.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the replaceable-block test is kept.
 */
public class CarverConfiguration {
    private final Predicate<BlockState> replaceable;

    public CarverConfiguration(Predicate<BlockState> replaceable) {
        this.replaceable = replaceable;
    }

    public boolean canReplace(BlockState state) {
        return replaceable.test(state);
    }
}
