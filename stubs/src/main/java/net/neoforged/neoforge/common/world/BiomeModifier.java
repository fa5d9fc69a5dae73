// Stand-in for NeoForge's BiomeModifier: a datapack rule that edits biomes when a server starts.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface BiomeModifier {
    /** Whether this modifier edits the given biome. */
    boolean appliesTo(Holder<Biome> biome);
}
