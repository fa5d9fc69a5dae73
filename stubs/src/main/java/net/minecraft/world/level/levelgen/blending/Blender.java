// Stand-in for Minecraft's Blender: blending with chunks from older worlds. New Earth worlds have none, so
// the empty blender leaves every density and biome as it is.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.world.level.levelgen.DensityFunction;

public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }

    public double blendDensity(DensityFunction.FunctionContext context, double density) {
        return density;
    }
}
