// Stand-in for Minecraft's Feature: a kind of world decoration, placed from a context. Kinds are looked up
// by id; no kind is registered here.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private static final Map<String, Feature<?>> BY_ID = new LinkedHashMap<>();
    /**
     * BY_ID is never filled, so decoding always errors; encoding an unlisted feature throws here,
     * where Minecraft's registry codec returns an error result.
     */
    public static final Codec<Feature<?>> CODEC = Codec.STRING.comapFlatMap(id -> {
        Feature<?> feature = BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        return feature == null ? DataResult.error(() -> "Unknown feature " + id) : DataResult.success(feature);
    }, feature -> BY_ID.entrySet().stream().filter(e -> e.getValue() == feature).findFirst().orElseThrow().getKey());

    private final MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec;

    public Feature(Codec<FC> configCodec) {
        this.configuredCodec = configCodec.fieldOf("config").xmap(config -> new ConfiguredFeature<>(this, config),
                ConfiguredFeature::config);
    }

    public MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() {
        return configuredCodec;
    }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
