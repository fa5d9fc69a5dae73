// Stand-in for Minecraft's XoroshiroRandomSource: the xoroshiro128++ generator, seeded through splitmix64.
package net.minecraft.world.level.levelgen;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;
    private final MarsagliaPolarGaussian gaussian = new MarsagliaPolarGaussian(this);

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    public XoroshiroRandomSource(long lo, long hi) {
        this.lo = lo;
        this.hi = hi;
        if ((lo | hi) == 0L) {
            this.lo = -7046029254386353131L;
            this.hi = 7640891576956012809L;
        }
    }

    static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    @Override
    public void setSeed(long seed) {
        long base = seed ^ 7640891576956012809L;
        lo = mix(base);
        hi = mix(base - 7046029254386353131L);
        if ((lo | hi) == 0L) {
            lo = -7046029254386353131L;
            hi = 7640891576956012809L;
        }
        gaussian.reset();
    }

    @Override
    public long nextLong() {
        long s0 = lo, s1 = hi;
        long result = Long.rotateLeft(s0 + s1, 17) + s0;
        s1 ^= s0;
        lo = Long.rotateLeft(s0, 49) ^ s1 ^ s1 << 21;
        hi = Long.rotateLeft(s1, 28);
        return result;
    }

    @Override
    public RandomSource fork() {
        return new XoroshiroRandomSource(nextLong(), nextLong());
    }

    @Override
    public PositionalRandomFactory forkPositional() {
        return new Positional(nextLong(), nextLong());
    }

    @Override
    public int nextInt() {
        return (int) nextLong();
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        long product = (nextLong() & 0xFFFFFFFFL) * bound;
        long low = product & 0xFFFFFFFFL;
        if (low < bound) {
            long threshold = Integer.remainderUnsigned(~bound + 1, bound);
            while (low < threshold) {
                product = (nextLong() & 0xFFFFFFFFL) * bound;
                low = product & 0xFFFFFFFFL;
            }
        }
        return (int) (product >> 32);
    }

    @Override
    public boolean nextBoolean() {
        return (nextLong() & 1L) != 0L;
    }

    @Override
    public float nextFloat() {
        return (nextLong() >>> 40) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return (nextLong() >>> 11) * 1.110223E-16F;
    }

    @Override
    public double nextGaussian() {
        return gaussian.nextGaussian();
    }

    /** Children seeded from the parent's two words mixed with a hash of the name. */
    public static final class Positional implements PositionalRandomFactory {
        private final long lo;
        private final long hi;

        public Positional(long lo, long hi) {
            this.lo = lo;
            this.hi = hi;
        }

        @Override
        public RandomSource fromHashOf(String name) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
                long a = 0, b = 0;
                for (int i = 0; i < 8; i++) {
                    a = a << 8 | digest[i] & 0xFF;
                    b = b << 8 | digest[i + 8] & 0xFF;
                }
                return new XoroshiroRandomSource(a ^ lo, b ^ hi);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
