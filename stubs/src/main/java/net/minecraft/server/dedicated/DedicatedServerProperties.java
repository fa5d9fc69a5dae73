// Stand-in for Minecraft's DedicatedServerProperties: the world settings of server.properties (level name,
// seed, structures, level type and generator settings) and the dimensions they create from a world preset.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.Properties;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class DedicatedServerProperties extends Settings<DedicatedServerProperties> {
    public final String levelName;
    public final WorldOptions worldOptions;
    private final WorldDimensionData worldDimensionData;

    public DedicatedServerProperties(Properties properties) {
        super(properties);
        this.levelName = get("level-name", "world");
        this.worldOptions = new WorldOptions(WorldOptions.parseSeed(get("level-seed", "")), get("generate-structures", true), false);
        this.worldDimensionData = new WorldDimensionData(get("generator-settings", "{}"), get("level-type", "minecraft:normal"));
    }

    public static DedicatedServerProperties fromFile(Path path) {
        return new DedicatedServerProperties(loadFromFile(path));
    }

    public WorldDimensions createDimensions(RegistryAccess registries) {
        return worldDimensionData.create(registries);
    }

    /** The requested preset: level-type names a world preset (a bare name means minecraft:name). */
    public record WorldDimensionData(String generatorSettings, String levelType) {
        /**
         * generatorSettings is never read here, so a flat preset keeps its default layers; the
         * game applies generator-settings to a flat world and also accepts legacy level-type
         * names.
         */
        public WorldDimensions create(RegistryAccess registries) {
            Registry<WorldPreset> presets = registries.registryOrThrow(Registries.WORLD_PRESET);
            ResourceLocation id = ResourceLocation.tryParse(levelType.toLowerCase(java.util.Locale.ROOT));
            WorldPreset preset = id == null ? null : presets.get(ResourceKey.create(Registries.WORLD_PRESET, id));
            if (preset == null) preset = presets.get(ResourceLocation.withDefaultNamespace("normal"));
            if (preset == null) throw new IllegalStateException("No world preset for level-type " + levelType);
            return preset.createWorldDimensions();
        }
    }
}
