// Stand-in for Minecraft's WorldCreationUiState: the choices on the create-world screen; every
// change is reported to the listeners.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class WorldCreationUiState {
    /** A world type of the type cycle; a null preset is a type without a preset. */
    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }

    private final List<Consumer<WorldCreationUiState>> listeners = new ArrayList<>();
    private WorldCreationContext settings;
    private WorldTypeEntry worldType;
    private String name = "New World";
    private String seed = "";
    private boolean generateStructures = true;

    public WorldCreationUiState(WorldCreationContext settings, WorldTypeEntry worldType) {
        this.settings = settings;
        this.worldType = worldType;
    }

    public void addListener(Consumer<WorldCreationUiState> listener) {
        listeners.add(listener);
    }

    public void onChanged() {
        for (Consumer<WorldCreationUiState> listener : List.copyOf(listeners)) listener.accept(this);
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the name is stored, while Minecraft's state also works out the world's save folder from
     * it.
     */
    public void setName(String name) {
        this.name = name;
        onChanged();
    }

    public String getSeed() {
        return seed;
    }

    /**
     * Only the string is kept, without touching the world options as Minecraft's state does; the
     * seed is parsed only at Create.
     */
    public void setSeed(String seed) {
        this.seed = seed;
        onChanged();
    }

    public boolean isGenerateStructures() {
        return generateStructures;
    }

    public void setGenerateStructures(boolean generateStructures) {
        this.generateStructures = generateStructures;
        onChanged();
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    /** Selecting a type with a preset replaces the dimensions with the preset's. */
    public void setWorldType(WorldTypeEntry type) {
        worldType = type;
        Holder<WorldPreset> preset = type.preset();
        if (preset != null) {
            updateDimensions((registries, dimensions) -> preset.value().createWorldDimensions());
        } else {
            onChanged();
        }
    }

    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        RegistryAccess.Frozen registries = settings.worldgenLoadContext();
        WorldDimensions dimensions = updater.apply(registries, settings.selectedDimensions());
        settings = settings.withDimensions(dimensions);
        onChanged();
    }
}
