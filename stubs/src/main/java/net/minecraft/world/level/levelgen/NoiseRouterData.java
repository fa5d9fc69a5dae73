// Stand-in for Minecraft's NoiseRouterData: the overworld's fold of weirdness into peaks and valleys.
package net.minecraft.world.level.levelgen;

public final class NoiseRouterData {
    private NoiseRouterData() {
    }

    /** 1 at weirdness +-1/3 (peaks), -1 at 0 and +-1 (valleys), linear between. */
    public static float peaksAndValleys(float weirdness) {
        return -(Math.abs(Math.abs(weirdness) - 0.6666667F) - 0.33333334F) * 3.0F;
    }
}
