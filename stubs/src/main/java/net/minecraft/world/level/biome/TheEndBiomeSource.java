// Stand-in for Minecraft's TheEndBiomeSource: the End's biome source, written with no fields; here the_end
// everywhere (the outer-island biomes are not stood in).
package net.minecraft.world.level.biome;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;

public class TheEndBiomeSource extends FixedBiomeSource {
    /** The biome is looked up in the registries the format carries. */
    public static final MapCodec<TheEndBiomeSource> CODEC = new MapCodec<>() {
        @Override
        public DataResult<TheEndBiomeSource> read(DynamicOps<?> ops, JsonObject map) {
            return RegistryOps.<Biome>getter(ops, Registries.BIOME).flatMap(biomes -> biomes.get(Biomes.THE_END))
                    .map(end -> DataResult.success(new TheEndBiomeSource(end)))
                    .orElseGet(() -> DataResult.error(() -> "Missing biome " + Biomes.THE_END.location()));
        }

        @Override
        public DataResult<JsonObject> write(DynamicOps<?> ops, TheEndBiomeSource value, JsonObject map) {
            return DataResult.success(map);
        }
    };

    public TheEndBiomeSource(Holder<Biome> end) {
        super(end);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }
}
