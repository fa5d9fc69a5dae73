// Stand-in for Minecraft's BlockState: the state of a block, here its block's one state; written as
// {"Name": id} in JSON.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private record Written(ResourceLocation name, Map<String, String> properties) {
    }

    /**
     * Properties are read, then dropped, and never written. The game's codec keeps them and
     * rejects an unknown name, which here is added as a plain solid block.
     */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.<Written>create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("Name").forGetter(Written::name),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Written::properties))
            .apply(i, Written::new))
            .xmap(written -> Blocks.byName(written.name()).defaultBlockState(),
                    state -> new Written(BuiltInRegistries.BLOCK.getKey(state.getBlock()), Map.of()));

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public FluidState getFluidState() {
        return block.fluid().defaultFluidState();
    }

    /** Solid to movement: collides and holds no fluid. */
    public boolean blocksMotion() {
        return block.hasCollision() && block.fluid().defaultFluidState().isEmpty();
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return block.conducts();
    }

    /**
     * This gives only a full cube or nothing, unlike the game, where each block has its own shape.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
    }
}
