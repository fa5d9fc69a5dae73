package garsavex.client.creation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import garsavex.TestEarth;
import garsavex.config.CapitalSettlementConfig;
import garsavex.config.GarsaVexConfig;
import garsavex.mixin.client.EarthCreateWorldInvoker;
import garsavex.worldgen.EarthBiomeSource;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.junit.jupiter.api.Test;

class EarthCreationScreenTest {
    /** A ui state as EarthWorldCreatorStateMixin makes it. */
    static final class State extends WorldCreationUiState implements EarthCreationOwner {
        final EarthCreationContext context = new EarthCreationContext(this);
        State(WorldCreationContext settings, WorldTypeEntry type) { super(settings, type); }
        @Override public EarthCreationContext garsavex$creationContext() { return context; }
    }

    /** The create-world screen as the client mixins make it: Create runs the onCreate HEAD hook, then takes the selected dimensions. */
    static final class Parent extends CreateWorldScreen implements EarthCreateWorldInvoker {
        final State state;
        GarsaVexConfig created;
        Parent(WorldCreationContext settings, WorldCreationUiState.WorldTypeEntry type) { super(settings, type); state = new State(settings, type); }
        @Override public WorldCreationUiState getUiState() { return state; }
        @Override public void garsavex$createLevel() {
            EarthCreationContext.of(this).useNativeVillageTemplates();
            created = ((EarthBiomeSource) state.getSettings().selectedDimensions().overworld().getBiomeSource()).config();
        }
    }

    static void press(EarthCreationScreen screen, String key) {
        screen.children().stream().filter(widget -> widget instanceof Button button && button.active
                && button.getMessage().equals(Component.translatable("garsavex.creation." + key)))
                .map(Button.class::cast).findFirst().orElseThrow().onPress();
    }

    @Test
    void createsTheWorldOfTheEditedOptions() {
        MappedRegistry<WorldPreset> presets = new MappedRegistry<>(Registries.WORLD_PRESET);
        for (int scale : new int[] {543, 326}) {
            // Presets with custom capital settlements, which a world created here does not use.
            presets.register(ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.fromNamespaceAndPath("garsavex",
                    "earth_" + scale)), new WorldPreset(Map.of(LevelStem.OVERWORLD, TestEarth.overworld(TestEarth.config(scale,
                    "\"capital_villages\":{\"dataset_id\":\"" + "1".repeat(64) + "\",\"policy_version\":2,"
                    + "\"settlement\":{\"policy_version\":1,\"custom_cities\":true}},")))));
        }
        Holder<WorldPreset> start = presets.holders().filter(holder -> holder.key().location().getPath().equals("earth_326"))
                .findFirst().orElseThrow();
        Parent parent = new Parent(new WorldCreationContext(new MappedRegistry<>(Registries.LEVEL_STEM),
                start.value().createWorldDimensions(), new RegistryAccess.ImmutableRegistryAccess(List.of(presets))),
                new WorldCreationUiState.WorldTypeEntry(start));
        EarthCreationScreen screen = new EarthCreationScreen(parent);
        Minecraft.getInstance().setScreen(screen);
        // Create without an edit: the world is made with the native village templates.
        press(screen, "create");
        assertEquals(326.0, parent.created.scale());
        assertEquals(CapitalSettlementConfig.LEGACY, parent.created.villages().settlement());
        // The scale edited on the screen is the world's.
        press(screen, "scale.543");
        press(screen, "create");
        assertEquals(543.0, parent.created.scale());
    }
}
