// Stand-in for Minecraft's WorldgenRandom: a random source wrapper with the world-generation seeding helpers.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/**
 * Each draw goes straight to the wrapped source's own method; the game's WorldgenRandom also
 * counts draws and builds values from raw bits, so non-legacy sources can give different numbers
 * there.
 */
public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    public long setDecorationSeed(long levelSeed, int minX, int minZ) {
        setSeed(levelSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = (long) minX * a + (long) minZ * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }

    public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
        setSeed(levelSeed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ levelSeed);
    }

    public void setLargeFeatureWithSalt(long levelSeed, int regionX, int regionZ, int salt) {
        setSeed((long) regionX * 341873128712L + (long) regionZ * 132897987541L + levelSeed + salt);
    }

    @Override
    public RandomSource fork() {
        return source.fork();
    }

    @Override
    public PositionalRandomFactory forkPositional() {
        return source.forkPositional();
    }

    @Override
    public void setSeed(long seed) {
        source.setSeed(seed);
    }

    @Override
    public int nextInt() {
        return source.nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return source.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return source.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return source.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return source.nextFloat();
    }

    @Override
    public double nextDouble() {
        return source.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return source.nextGaussian();
    }
}
