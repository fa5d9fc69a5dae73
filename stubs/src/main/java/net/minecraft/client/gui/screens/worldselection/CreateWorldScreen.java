// Stand-in for Minecraft's CreateWorldScreen: the create-world screen with its world tab (the world
// types of the normal world-preset tag and the customize button); Create bakes the selected
// dimensions into those of a new world and keeps them, with its level data, for the client to open.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.storage.PrimaryLevelData;

public class CreateWorldScreen extends Screen {
    private static final TagKey<WorldPreset> NORMAL = TagKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("normal"));
    private final WorldCreationUiState uiState;
    private WorldDimensions.Complete created;
    private PrimaryLevelData createdLevelData;

    public CreateWorldScreen(WorldCreationContext settings, WorldCreationUiState.WorldTypeEntry worldType) {
        super(Component.translatable("selectWorld.create"));
        this.uiState = new WorldCreationUiState(settings, worldType);
    }

    /** Opens the screen for a new world on the worldgen registries, with the first world type of the normal tag. */
    public static CreateWorldScreen openFresh(Minecraft minecraft, RegistryAccess.Frozen worldgen) {
        Holder<WorldPreset> preset = worldgen.registryOrThrow(Registries.WORLD_PRESET).getTagOrEmpty(NORMAL).iterator().next();
        CreateWorldScreen screen = new CreateWorldScreen(new WorldCreationContext(new MappedRegistry<>(Registries.LEVEL_STEM),
                preset.value().createWorldDimensions(), worldgen), new WorldCreationUiState.WorldTypeEntry(preset));
        minecraft.setScreen(screen);
        return screen;
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    /** The baked dimensions of the world Create made, or null before Create. */
    public WorldDimensions.Complete createdDimensions() {
        return created;
    }

    /** The level data (name, seed, structures) of the world Create made, or null before Create. */
    public PrimaryLevelData createdLevelData() {
        return createdLevelData;
    }

    @Override
    protected void init() {
        new WorldTab(this).visitChildren(this::addRenderableWidget);
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), button -> onCreate())
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        // Cancel only clears the screen here, while Minecraft's create-world screen goes back to
        // the screen it was opened from.
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
        uiState.onChanged();
    }

    private void onCreate() {
        WorldCreationContext settings = uiState.getSettings();
        created = settings.selectedDimensions().bake(settings.datapackDimensions());
        createdLevelData = new PrimaryLevelData(uiState.getName().trim(), new WorldOptions(
                WorldOptions.parseSeed(uiState.getSeed()), uiState.isGenerateStructures(), false));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** The world tab: the world-type cycle and its customize button. */
    public static class WorldTab extends GridLayoutTab {
        private final CreateWorldScreen screen;
        private final Button customizeTypeButton;

        public WorldTab(CreateWorldScreen screen) {
            super(Component.translatable("createWorld.tab.world.title"));
            this.screen = screen;
            WorldCreationUiState state = screen.getUiState();
            // The cycle only ever lists the normal tag, while Minecraft's world tab shows the
            // extended presets while Alt is held.
            layout.addChild(CycleButton.builder(WorldTab::describe)
                    .withValues(createWorldTypeValueSupplier())
                    .withInitialValue(state.getWorldType())
                    .create(0, 0, 150, 20, Component.translatable("selectWorld.mapType"),
                            (button, type) -> state.setWorldType(type)));
            customizeTypeButton = layout.addChild(Button.builder(Component.translatable("selectWorld.customizeType"),
                    button -> openPresetEditor()).build());
        }

        private static Component describe(WorldCreationUiState.WorldTypeEntry type) {
            return type.preset() == null ? Component.translatable("generator.custom")
                    : type.preset().unwrapKey().map(key -> (Component) Component.translatable("generator."
                            + key.location().getNamespace() + "." + key.location().getPath()))
                            .orElse(Component.translatable("generator.custom"));
        }

        /** No preset editor is registered here, so the request does nothing. */
        private void openPresetEditor() {
        }

        /** The world presets of the normal tag. */
        private CycleButton.ValueListSupplier<WorldCreationUiState.WorldTypeEntry> createWorldTypeValueSupplier() {
            List<WorldCreationUiState.WorldTypeEntry> types = new ArrayList<>();
            screen.getUiState().getSettings().worldgenLoadContext().registryOrThrow(Registries.WORLD_PRESET).getTagOrEmpty(NORMAL)
                    .forEach(holder -> types.add(new WorldCreationUiState.WorldTypeEntry(holder)));
            return CycleButton.ValueListSupplier.create(types);
        }
    }
}
