// Stand-in for Minecraft's LegacyRandomSource: the 48-bit linear congruential generator of java.util.Random.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 25214903917L;
    private static final long MASK = (1L << 48) - 1;
    private long seed;
    private final MarsagliaPolarGaussian gaussian = new MarsagliaPolarGaussian(this);

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public void setSeed(long value) {
        seed = (value ^ MULTIPLIER) & MASK;
        gaussian.reset();
    }

    public int next(int bits) {
        seed = seed * MULTIPLIER + 11L & MASK;
        return (int) (seed >> 48 - bits);
    }

    @Override
    public RandomSource fork() {
        return new LegacyRandomSource(nextLong());
    }

    @Override
    public PositionalRandomFactory forkPositional() {
        // Forks through a Xoroshiro positional factory in this stub; the game's LegacyRandomSource
        // returns its own legacy positional factory seeded from nextLong(), so positional draws
        // differ.
        return new XoroshiroRandomSource(nextLong()).forkPositional();
    }

    @Override
    public int nextInt() {
        return next(32);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits, value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    public long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    @Override
    public boolean nextBoolean() {
        return next(1) != 0;
    }

    @Override
    public float nextFloat() {
        return next(24) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 1.110223E-16F;
    }

    @Override
    public double nextGaussian() {
        return gaussian.nextGaussian();
    }
}
