// Stand-in for NeoForge's built-in biome modifiers that add or remove placed features.
package net.neoforged.neoforge.common.world;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeModifiers {
    private BiomeModifiers() {
    }

    /** Adds the named features to the listed biomes. */
    public record AddFeaturesBiomeModifier(List<ResourceLocation> biomes, List<ResourceLocation> features)
            implements BiomeModifier {
        @Override
        public boolean appliesTo(Holder<Biome> biome) {
            return biome.unwrapKey().map(key -> biomes.contains(key.location())).orElse(false);
        }
    }

    /** Removes the named features from the listed biomes. */
    public record RemoveFeaturesBiomeModifier(List<ResourceLocation> biomes, List<ResourceLocation> features)
            implements BiomeModifier {
        @Override
        public boolean appliesTo(Holder<Biome> biome) {
            return biome.unwrapKey().map(key -> biomes.contains(key.location())).orElse(false);
        }
    }
}
