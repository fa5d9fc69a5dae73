// Stand-in for Minecraft's Aquifer: what fills a block the density leaves open. The stand-in's aquifer fills
// open blocks with the fluid picker's fluid up to its level (sea level water, deep lava); solid blocks stay to
// the caller's default block (null).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    static Aquifer create(NoiseChunk chunk, ChunkPos pos, NoiseRouter router, PositionalRandomFactory random,
            int minY, int height, FluidPicker fluidPicker) {
        // Every argument but the fluid picker is ignored; the game builds a noise-based aquifer
        // here, with its own water and lava levels in caves.
        return createDisabled(fluidPicker);
    }

    static Aquifer createDisabled(FluidPicker fluidPicker) {
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
                return density > 0.0 ? null
                        : fluidPicker.computeFluid(context.blockX(), context.blockY(), context.blockZ()).at(context.blockY());
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };
    }

    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    boolean shouldScheduleFluidUpdate();

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid surface: below the level the fluid, from it up air. */
    final class FluidStatus {
        final int fluidLevel;
        final BlockState fluidType;

        public FluidStatus(int fluidLevel, BlockState fluidType) {
            this.fluidLevel = fluidLevel;
            this.fluidType = fluidType;
        }

        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }
}
