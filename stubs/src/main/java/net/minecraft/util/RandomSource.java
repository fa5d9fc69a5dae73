// Stand-in for Minecraft's RandomSource: a seeded random number source that can fork positional children.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

public interface RandomSource {
    static RandomSource create() {
        // Seeded from System.nanoTime() alone; Minecraft also mixes in a changing counter so that
        // quick calls get different seeds.
        return new XoroshiroRandomSource(System.nanoTime());
    }

    static RandomSource create(long seed) {
        return new XoroshiroRandomSource(seed);
    }

    RandomSource fork();

    PositionalRandomFactory forkPositional();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}
