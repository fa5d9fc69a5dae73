// Stand-in for Minecraft's BiomeSource: picks the biome at a quart position; sources are written as JSON
// dispatched on "type" by the BIOME_SOURCE registry.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        private Codec<BiomeSource> dispatch() {
            bootstrap();
            return BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatch(BiomeSource::codec, codec -> codec);
        }

        @Override
        public DataResult<BiomeSource> read(DynamicOps<?> ops, JsonElement input) {
            return dispatch().read(ops, input);
        }

        @Override
        public DataResult<JsonElement> write(DynamicOps<?> ops, BiomeSource value) {
            return dispatch().write(ops, value);
        }
    };

    private static boolean bootstrapped;
    private volatile Set<Holder<Biome>> possibleBiomes;

    /** Registers the game's biome source types. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // Minecraft also registers checkerboard, so that type fails to read in this stub.
        Registry.register(BuiltInRegistries.BIOME_SOURCE, ResourceLocation.withDefaultNamespace("fixed"), FixedBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, ResourceLocation.withDefaultNamespace("multi_noise"), MultiNoiseBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, ResourceLocation.withDefaultNamespace("the_end"), TheEndBiomeSource.CODEC);
    }

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = possibleBiomes;
        if (biomes == null) {
            possibleBiomes = biomes = collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return biomes;
    }

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
