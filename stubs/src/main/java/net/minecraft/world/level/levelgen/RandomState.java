// Stand-in for Minecraft's RandomState: the seeded form of a noise generator's router. Building it maps every
// density function of the settings' router, giving each noise its instance seeded from the world seed and the
// noise's id; the climate sampler reads the seeded router.
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final PositionalRandomFactory random;
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final Map<Object, NormalNoise> noiseCache = new HashMap<>();

    /**
     * The noises argument is ignored in this stub; Minecraft's RandomState keeps it and looks
     * named noise parameters up through it.
     */
    private RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        this.random = (settings.useLegacyRandomSource() ? new LegacyRandomSource(seed) : new XoroshiroRandomSource(seed))
                .forkPositional();
        this.router = settings.noiseRouter().mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction function) {
                // Other density functions pass through unchanged in this stub, while Minecraft's
                // RandomState also reseeds the blended terrain noise and the end islands function
                // here.
                return function;
            }

            @Override
            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
                return new DensityFunction.NoiseHolder(noise.noiseData(), seeded(noise.noiseData()));
            }
        });
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges(), settings.spawnTarget());
    }

    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises,
            long seed) {
        return new RandomState(settings, noises, seed);
    }

    /** A named noise is seeded from its id; an inline one from its parameters. */
    private synchronized NormalNoise seeded(Holder<NormalNoise.NoiseParameters> data) {
        Object key = data.unwrapKey().<Object>map(ResourceKey::location).orElse(data.value());
        return noiseCache.computeIfAbsent(key, k -> NormalNoise.create(random.fromHashOf(k.toString()), data.value()));
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public PositionalRandomFactory random() {
        return random;
    }
}
