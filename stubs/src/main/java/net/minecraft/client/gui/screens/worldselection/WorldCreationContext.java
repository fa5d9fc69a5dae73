// Stand-in for Minecraft's WorldCreationContext: what a new world would be created from (the
// datapack's dimensions, the selected dimensions and the worldgen registries).
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldCreationContext(Registry<LevelStem> datapackDimensions, WorldDimensions selectedDimensions,
        RegistryAccess.Frozen worldgenLoadContext) {
    @FunctionalInterface
    public interface DimensionsUpdater extends BiFunction<RegistryAccess.Frozen, WorldDimensions, WorldDimensions> {
    }

    public WorldCreationContext withDimensions(WorldDimensions dimensions) {
        return new WorldCreationContext(datapackDimensions, dimensions, worldgenLoadContext);
    }
}
