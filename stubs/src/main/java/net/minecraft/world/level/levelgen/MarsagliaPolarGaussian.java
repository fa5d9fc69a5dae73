// Stand-in for Minecraft's Marsaglia polar Gaussian sampler shared by its random sources: normal values
// drawn in pairs, the second kept for the next call.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

final class MarsagliaPolarGaussian {
    private final RandomSource random;
    private double nextGaussian;
    private boolean haveGaussian;

    MarsagliaPolarGaussian(RandomSource random) {
        this.random = random;
    }

    void reset() {
        haveGaussian = false;
    }

    double nextGaussian() {
        if (haveGaussian) {
            haveGaussian = false;
            return nextGaussian;
        }
        double v1, v2, s;
        do {
            v1 = 2 * random.nextDouble() - 1;
            v2 = 2 * random.nextDouble() - 1;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1 || s == 0);
        double multiplier = StrictMath.sqrt(-2 * StrictMath.log(s) / s);
        nextGaussian = v2 * multiplier;
        haveGaussian = true;
        return v1 * multiplier;
    }
}
