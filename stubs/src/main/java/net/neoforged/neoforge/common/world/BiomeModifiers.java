// Stand-in for NeoForge's built-in biome modifiers that add or remove placed features, or add spawns.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public final class BiomeModifiers {
    static final ResourceLocation ADD_SPAWNS = ResourceLocation.fromNamespaceAndPath("neoforge", "add_spawns");

    private BiomeModifiers() {
    }

    /** Adds spawn entries to the listed biomes, each to its type's category. */
    public record AddSpawnsBiomeModifier(HolderSet<Biome> biomes, List<MobSpawnSettings.SpawnerData> spawners)
            implements BiomeModifier {
        static final MapCodec<AddSpawnsBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(AddSpawnsBiomeModifier::biomes),
                MobSpawnSettings.SpawnerData.CODEC.listOf().fieldOf("spawners").forGetter(AddSpawnsBiomeModifier::spawners))
                .apply(i, AddSpawnsBiomeModifier::new));

        @Override
        public boolean appliesTo(Holder<Biome> biome) {
            return biomes.contains(biome);
        }

        @Override
        public void modify(Holder<Biome> biome) {
            biome.value().setMobSettings(biome.value().getMobSettings().withSpawns(spawners));
        }
    }

    /** Adds the named features to the listed biomes. */
    public record AddFeaturesBiomeModifier(List<ResourceLocation> biomes, List<ResourceLocation> features)
            implements BiomeModifier {
        /**
         * This record keeps the empty modify, so no features are added, unlike NeoForge, which
         * adds them in a decoration step.
         */
        @Override
        public boolean appliesTo(Holder<Biome> biome) {
            return biome.unwrapKey().map(key -> biomes.contains(key.location())).orElse(false);
        }
    }

    /** Removes the named features from the listed biomes. */
    public record RemoveFeaturesBiomeModifier(List<ResourceLocation> biomes, List<ResourceLocation> features)
            implements BiomeModifier {
        /**
         * The empty modify is kept here too, so nothing is removed, unlike NeoForge, which removes
         * features from given steps.
         */
        @Override
        public boolean appliesTo(Holder<Biome> biome) {
            return biome.unwrapKey().map(key -> biomes.contains(key.location())).orElse(false);
        }
    }
}
