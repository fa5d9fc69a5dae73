// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList: a named list of biomes and their climate
// parameters that a multi_noise biome source may name as its preset.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public record MultiNoiseBiomeSourceParameterList(List<MultiNoiseBiomeSource.Entry> entries) {
    /**
     * The game's direct form is a preset name, but this stub reads the entry list itself.
     */
    public static final Codec<MultiNoiseBiomeSourceParameterList> DIRECT_CODEC = MultiNoiseBiomeSource.Entry.CODEC.listOf()
            .xmap(MultiNoiseBiomeSourceParameterList::new, MultiNoiseBiomeSourceParameterList::entries);
    public static final Codec<Holder<MultiNoiseBiomeSourceParameterList>> CODEC =
            RegistryFileCodec.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, DIRECT_CODEC);
}
