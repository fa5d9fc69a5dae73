// Stand-in for Minecraft's NormalNoise: the sum of two octave gradient-noise fields (the second sampled at a
// slightly stretched position), from noise parameters naming the first octave and each octave's amplitude.
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;

public final class NormalNoise {
    private static final double STRETCH = 1.0181268882175227;

    private final Octaves first;
    private final Octaves second;
    private final double valueFactor;

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        this.first = new Octaves(random, parameters);
        this.second = new Octaves(random, parameters);
        // This factor is fixed here; Minecraft derives it from the span between the first and last
        // non-zero amplitude, so the scale of the values differs.
        this.valueFactor = 0.8;
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    public double getValue(double x, double y, double z) {
        return (first.getValue(x, y, z) + second.getValue(x * STRETCH, y * STRETCH, z * STRETCH)) * valueFactor;
    }

    public double maxValue() {
        // Minecraft multiplies the sum of the two octave sets' own maxima by the factor; this stub
        // assumes 2 regardless of the amplitudes.
        return 2.0 * valueFactor;
    }

    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes))
                .apply(i, NoiseParameters::new));
        public static final Codec<Holder<NoiseParameters>> CODEC = RegistryFileCodec.create(Registries.NOISE, DIRECT_CODEC);

        public NoiseParameters(int firstOctave, double first, double... rest) {
            this(firstOctave, concat(first, rest));
        }

        private static List<Double> concat(double first, double[] rest) {
            java.util.ArrayList<Double> all = new java.util.ArrayList<>();
            all.add(first);
            for (double value : rest) all.add(value);
            return List.copyOf(all);
        }
    }

    /** Octaves of gradient noise at frequency 2^(firstOctave + i), weighted by the amplitudes. */
    private static final class Octaves {
        private final Gradient[] levels;
        private final double[] amplitudes;
        private final double lowestFrequency;
        private final double normaliser;

        Octaves(RandomSource random, NoiseParameters parameters) {
            List<Double> amps = parameters.amplitudes();
            levels = new Gradient[amps.size()];
            amplitudes = new double[amps.size()];
            double total = 0;
            for (int i = 0; i < levels.length; i++) {
                amplitudes[i] = amps.get(i);
                // A source is drawn for every octave so the layout does not depend on which are zero.
                Gradient level = new Gradient(random.fork());
                if (amplitudes[i] != 0.0) levels[i] = level;
                total += Math.abs(amplitudes[i]) / (1 << Math.min(i, 30));
            }
            lowestFrequency = Math.pow(2.0, parameters.firstOctave());
            normaliser = total == 0 ? 0 : 1.0 / total;
        }

        double getValue(double x, double y, double z) {
            double value = 0;
            double frequency = lowestFrequency;
            double weight = 1;
            for (int i = 0; i < levels.length; i++) {
                // Coordinates are not wrapped before sampling, as Minecraft does to keep precision
                // far from the origin.
                if (levels[i] != null) value += amplitudes[i] * weight * levels[i].noise(x * frequency, y * frequency, z * frequency);
                frequency *= 2;
                weight /= 2;
            }
            return value * normaliser;
        }
    }

    /** Classic improved gradient noise over a shuffled permutation, offset by a random origin. */
    private static final class Gradient {
        private final int[] permutation = new int[512];
        private final double xo;
        private final double yo;
        private final double zo;

        Gradient(RandomSource random) {
            xo = random.nextDouble() * 256;
            yo = random.nextDouble() * 256;
            zo = random.nextDouble() * 256;
            int[] base = new int[256];
            for (int i = 0; i < 256; i++) base[i] = i;
            for (int i = 255; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = base[i];
                base[i] = base[j];
                base[j] = swap;
            }
            for (int i = 0; i < 512; i++) permutation[i] = base[i & 255];
        }

        double noise(double x, double y, double z) {
            x += xo;
            y += yo;
            z += zo;
            double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
            int X = (int) fx & 255, Y = (int) fy & 255, Z = (int) fz & 255;
            x -= fx;
            y -= fy;
            z -= fz;
            double u = fade(x), v = fade(y), w = fade(z);
            int a = permutation[X] + Y, aa = permutation[a] + Z, ab = permutation[a + 1] + Z;
            int b = permutation[X + 1] + Y, ba = permutation[b] + Z, bb = permutation[b + 1] + Z;
            return lerp(w,
                    lerp(v, lerp(u, grad(permutation[aa], x, y, z), grad(permutation[ba], x - 1, y, z)),
                            lerp(u, grad(permutation[ab], x, y - 1, z), grad(permutation[bb], x - 1, y - 1, z))),
                    lerp(v, lerp(u, grad(permutation[aa + 1], x, y, z - 1), grad(permutation[ba + 1], x - 1, y, z - 1)),
                            lerp(u, grad(permutation[ab + 1], x, y - 1, z - 1), grad(permutation[bb + 1], x - 1, y - 1, z - 1))));
        }

        private static double fade(double t) {
            return t * t * t * (t * (t * 6 - 15) + 10);
        }

        private static double lerp(double t, double a, double b) {
            return a + t * (b - a);
        }

        private static double grad(int hash, double x, double y, double z) {
            int h = hash & 15;
            double u = h < 8 ? x : y;
            double v = h < 4 ? y : h == 12 || h == 14 ? x : z;
            return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
        }
    }
}
