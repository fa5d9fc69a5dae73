// Stand-in for Minecraft's Block: a block type with the few traits the world's queries read (air, collision,
// conducting, fluid) and its tags; each block has one state.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final boolean air;
    private final boolean collides;
    private final boolean conductor;
    private final Fluid fluid;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(boolean air, boolean collides, boolean conductor, Fluid fluid, Set<TagKey<Block>> tags) {
        this.air = air;
        this.collides = collides;
        this.conductor = conductor;
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.tags = Set.copyOf(tags);
        this.defaultState = new BlockState(this);
    }

    /** A plain full solid block. */
    public Block() {
        this(false, true, true, null, Set.of());
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return air;
    }

    public boolean hasCollision() {
        return collides;
    }

    public boolean conducts() {
        return conductor;
    }

    public Fluid fluid() {
        return fluid;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
