// Stand-in for Minecraft's FluidState: the fluid in a block; empty for blocks without one.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && type.isSource();
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** The block holding this fluid: water, lava, or air for none. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        // This always returns the default block state; Minecraft sets the block's level from the
        // fluid's amount, so flowing fluid gives a different block.
        if (is(net.minecraft.tags.FluidTags.WATER)) return net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        if (is(net.minecraft.tags.FluidTags.LAVA)) return net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
