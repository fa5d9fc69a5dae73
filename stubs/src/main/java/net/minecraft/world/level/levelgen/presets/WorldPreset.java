// Stand-in for Minecraft's WorldPreset: the dimensions a new world starts with.
package net.minecraft.world.level.levelgen.presets;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    /**
     * There is no overworld check here; Minecraft's codec rejects a preset whose dimensions lack
     * the overworld.
     */
    public static final Codec<WorldPreset> DIRECT_CODEC = Codec.unboundedMap(ResourceKey.codec(Registries.LEVEL_STEM), LevelStem.CODEC)
            .fieldOf("dimensions").codec().xmap(WorldPreset::new, preset -> preset.dimensions);

    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = Map.copyOf(dimensions);
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(dimensions);
    }
}
