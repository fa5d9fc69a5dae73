// Stand-in for Minecraft's CreateWorldScreen: the create-world screen with its world tab; Create
// bakes the selected dimensions into the dimensions a new world is made from.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;
    private WorldTab worldTab;
    private WorldDimensions.Complete created;

    public CreateWorldScreen(WorldCreationContext settings, WorldCreationUiState.WorldTypeEntry worldType) {
        super(Component.translatable("selectWorld.create"));
        this.uiState = new WorldCreationUiState(settings, worldType);
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    public WorldTab worldTab() {
        return worldTab;
    }

    /** The baked dimensions of the world Create made, or null before Create. */
    public WorldDimensions.Complete createdDimensions() {
        return created;
    }

    @Override
    protected void init() {
        worldTab = new WorldTab(this);
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), button -> onCreate())
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    private void onCreate() {
        WorldCreationContext settings = uiState.getSettings();
        created = settings.selectedDimensions().bake(settings.datapackDimensions());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** The world tab: the world-type cycle and its customize button. */
    public static class WorldTab extends GridLayoutTab {
        private final CreateWorldScreen screen;
        private final CycleButton<WorldCreationUiState.WorldTypeEntry> typeButton;
        private final Button customizeTypeButton;
        private boolean presetEditorOpened;

        public WorldTab(CreateWorldScreen screen) {
            super(Component.translatable("createWorld.tab.world.title"));
            this.screen = screen;
            WorldCreationUiState state = screen.getUiState();
            typeButton = layout.addChild(CycleButton.builder(WorldTab::describe)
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

        public CycleButton<WorldCreationUiState.WorldTypeEntry> typeButton() {
            return typeButton;
        }

        public boolean presetEditorOpened() {
            return presetEditorOpened;
        }

        /** No preset editor is registered here, so the request is only recorded. */
        private void openPresetEditor() {
            presetEditorOpened = true;
        }

        /** Every registered world preset, in registry order. */
        private CycleButton.ValueListSupplier<WorldCreationUiState.WorldTypeEntry> createWorldTypeValueSupplier() {
            List<WorldCreationUiState.WorldTypeEntry> types = screen.getUiState().getSettings().worldgenLoadContext()
                    .registryOrThrow(Registries.WORLD_PRESET).holders()
                    .map(holder -> new WorldCreationUiState.WorldTypeEntry((Holder<WorldPreset>) holder)).toList();
            return CycleButton.ValueListSupplier.create(types);
        }
    }
}
