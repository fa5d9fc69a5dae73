// Stand-in for Minecraft's MultiNoiseBiomeSource with an inline list: the biome whose climate parameters lie
// nearest the sampled climate.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
    public record Entry(Climate.ParameterPoint parameters, Holder<Biome> biome) {
        static final com.mojang.serialization.Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Climate.ParameterPoint.CODEC.fieldOf("parameters").forGetter(Entry::parameters),
                Biome.CODEC.fieldOf("biome").forGetter(Entry::biome)).apply(i, Entry::new));
    }

    public static final MapCodec<MultiNoiseBiomeSource> CODEC = Entry.CODEC.listOf().fieldOf("biomes")
            .xmap(MultiNoiseBiomeSource::new, source -> source.entries);

    private final List<Entry> entries;

    public MultiNoiseBiomeSource(List<Entry> entries) {
        if (entries.isEmpty()) throw new IllegalArgumentException("Need at least one biome");
        this.entries = List.copyOf(entries);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return entries.stream().map(Entry::biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        Climate.TargetPoint target = sampler.sample(quartX, quartY, quartZ);
        Entry best = entries.get(0);
        long bestFitness = Long.MAX_VALUE;
        for (Entry entry : entries) {
            long fitness = entry.parameters().fitness(target);
            if (fitness < bestFitness) {
                bestFitness = fitness;
                best = entry;
            }
        }
        return best.biome();
    }
}
