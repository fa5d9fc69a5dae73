// Stand-in for Minecraft's NoiseChunk: walks the noise cells of one chunk-sized area and gives the block at
// the current position. The final density is evaluated at each block (no cell interpolation); the aquifer
// decides what fills open blocks, and null means the default block. Holder wrappers are stripped from the
// router and the beardifier marker is replaced by the given beardifier, as the game does.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext {
    private final Aquifer aquifer;
    private final DensityFunction finalDensity;
    private boolean interpolating;
    private int blockX;
    private int blockY;
    private int blockZ;

    public NoiseChunk(int cellCountXZ, RandomState random, int firstBlockX, int firstBlockZ, NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender) {
        NoiseRouter wired = random.router().mapAll(function -> {
            if (function instanceof DensityFunctions.HolderHolder holder) return holder.function().value();
            if (function instanceof DensityFunctions.BeardifierMarker) return beardifier;
            return function;
        });
        this.finalDensity = wired.finalDensity();
        ChunkPos chunk = new ChunkPos(Math.floorDiv(firstBlockX, 16), Math.floorDiv(firstBlockZ, 16));
        this.aquifer = settings.isAquifersEnabled()
                ? Aquifer.create(this, chunk, wired, random.random(), noiseSettings.minY(), noiseSettings.height(), fluidPicker)
                : Aquifer.createDisabled(fluidPicker);
    }

    public void initializeForFirstCellX() {
        if (interpolating) throw new IllegalStateException("Staring interpolation twice");
        interpolating = true;
    }

    public void advanceCellX(int cellX) {
    }

    public void selectCellYZ(int cellY, int cellZ) {
    }

    public void updateForY(int y, double fraction) {
        blockY = y;
    }

    public void updateForX(int x, double fraction) {
        blockX = x;
    }

    public void updateForZ(int z, double fraction) {
        blockZ = z;
    }

    public void swapSlices() {
    }

    public void stopInterpolation() {
        if (!interpolating) throw new IllegalStateException("Staring interpolation twice");
        interpolating = false;
    }

    /** The block at the current position, or null where the default block belongs. */
    protected BlockState getInterpolatedState() {
        // Only the aquifer decides the block; the game also chains an ore vein rule when ore veins
        // are enabled, so no veins appear in this stub.
        return aquifer.computeSubstance(this, finalDensity.compute(this));
    }

    @Override
    public int blockX() {
        return blockX;
    }

    @Override
    public int blockY() {
        return blockY;
    }

    @Override
    public int blockZ() {
        return blockZ;
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction function) {
        // Every slot gets the value at the current block, since the position is never advanced;
        // the game's NoiseChunk moves through each cell position as it fills the array.
        for (int i = 0; i < values.length; i++) values[i] = function.compute(this);
    }
}
