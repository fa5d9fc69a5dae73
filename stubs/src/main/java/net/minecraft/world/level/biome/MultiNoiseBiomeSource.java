// Stand-in for Minecraft's MultiNoiseBiomeSource, with an inline list or a named preset: the biome whose
// climate parameters lie nearest the sampled climate.
package net.minecraft.world.level.biome;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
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

    private static final MapCodec<MultiNoiseBiomeSource> DIRECT_CODEC = Entry.CODEC.listOf().fieldOf("biomes")
            .xmap(MultiNoiseBiomeSource::new, source -> source.entries);
    private static final MapCodec<MultiNoiseBiomeSource> PRESET_CODEC = MultiNoiseBiomeSourceParameterList.CODEC
            .fieldOf("preset").xmap(MultiNoiseBiomeSource::new, source -> source.preset);
    /** The list inline ("biomes") or a named parameter list ("preset"). */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = new MapCodec<>() {
        @Override
        public DataResult<MultiNoiseBiomeSource> read(DynamicOps<?> ops, JsonObject map) {
            return (map.has("preset") ? PRESET_CODEC : DIRECT_CODEC).read(ops, map);
        }

        @Override
        public DataResult<JsonObject> write(DynamicOps<?> ops, MultiNoiseBiomeSource value, JsonObject map) {
            return (value.preset != null ? PRESET_CODEC : DIRECT_CODEC).write(ops, value, map);
        }
    };

    private final List<Entry> entries;
    private final Holder<MultiNoiseBiomeSourceParameterList> preset;

    public MultiNoiseBiomeSource(List<Entry> entries) {
        this(entries, null);
    }

    private MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        this(preset.value().entries(), preset);
    }

    private MultiNoiseBiomeSource(List<Entry> entries, Holder<MultiNoiseBiomeSourceParameterList> preset) {
        if (entries.isEmpty()) throw new IllegalArgumentException("Need at least one biome");
        this.entries = List.copyOf(entries);
        this.preset = preset;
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
        // Every entry is tried in turn, where the game searches an R-tree of the parameters. On
        // equal fitness, the earlier entry in the list is kept.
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
