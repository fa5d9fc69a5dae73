// Stand-in for NeoForge's BiomeModifier: a datapack rule that edits biomes when a server starts.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Unlike NeoForge's, modify here takes no phase or builder and does nothing by default.
 */
public interface BiomeModifier {
    /** A modifier in data ({@code data/<namespace>/neoforge/biome_modifier/}), by its type; only neoforge:add_spawns is read. */
    Codec<BiomeModifier> DIRECT_CODEC = ResourceLocation.CODEC.dispatch(modifier -> BiomeModifiers.ADD_SPAWNS,
            type -> type.equals(BiomeModifiers.ADD_SPAWNS) ? BiomeModifiers.AddSpawnsBiomeModifier.CODEC : null);

    /** Whether this modifier edits the given biome. */
    boolean appliesTo(Holder<Biome> biome);

    /** Edits a biome it applies to. */
    default void modify(Holder<Biome> biome) {
    }
}
