/*
 * Exercises EarthCreationContext against a world creation UI state built over three registered
 * Earth presets at scales 543, 326 and 217. It starts on the 326 preset, changes village and
 * structure choices, then switches to 543 and checks that the selected preset, the saved config
 * and the earlier choices all follow. Changes the profile cannot support throw and leave the
 * options as they were.
 */
package garsavex.client.creation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.TestEarth;
import garsavex.compat.EarthIntegrationSettings;
import garsavex.config.EarthWorldCreationOptions;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.junit.jupiter.api.Test;

class EarthCreationContextTest {
    @Test
    void switchesTheScaleAndOptionsOfTheSelectedPreset() {
        MappedRegistry<WorldPreset> presets = new MappedRegistry<>(Registries.WORLD_PRESET);
        // Every preset gets the same config apart from its scale; survival_version 2 goes in
        // through extra with its trailing comma.
        for (int scale : new int[] {543, 326, 217}) {
            presets.register(ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.fromNamespaceAndPath(
                    "garsavex", "earth_" + scale)), new WorldPreset(Map.of(LevelStem.OVERWORLD,
                    TestEarth.overworld(TestEarth.config(scale, "\"survival_version\":2,")))));
        }
        // The start holder is taken from the registry by path, so the UI state begins with a
        // holder that carries its registry key.
        Holder<WorldPreset> start = presets.holders().filter(holder -> holder.key().location().getPath().equals("earth_326"))
                .findFirst().orElseThrow();
        // The level stem registry is empty and the registry access holds only the presets; the
        // dimensions come from the start preset.
        WorldCreationUiState state = new WorldCreationUiState(new WorldCreationContext(
                new MappedRegistry<>(Registries.LEVEL_STEM), start.value().createWorldDimensions(),
                new RegistryAccess.ImmutableRegistryAccess(List.of(presets))), new WorldCreationUiState.WorldTypeEntry(start));
        EarthCreationContext context = new EarthCreationContext(state);
        assertEquals(326, context.options().orElseThrow().scale());

        // Choices set on the 326 preset before the switch, so the assertions after it can show
        // that they carried over.
        context.ordinary(true);
        context.structures(false);
        context.selectScale(543);
        EarthWorldCreationOptions options = context.options().orElseThrow();
        assertEquals(543, options.scale());
        assertEquals(543.0, context.savedConfig().orElseThrow().scale());
        // The UI's selected world type itself moves to the preset registered for the new scale.
        assertEquals("garsavex:earth_543", state.getWorldType().preset().unwrapKey().orElseThrow().location().toString());
        // The choices made before the switch carry over to the new preset.
        assertTrue(options.ordinaryVillages());
        assertFalse(state.isGenerateStructures());
        // Capitals need a village dataset, which this profile lacks; the failed change leaves it as it was.
        assertThrows(IllegalArgumentException.class, () -> context.capital(true));
        assertFalse(context.options().orElseThrow().capitalVillages());

        // Ordinary villages can still be turned off after the switch.
        context.ordinary(false);
        assertFalse(context.options().orElseThrow().ordinaryVillages());
        // An integration without its tested mod installed cannot be switched on.
        assertThrows(IllegalStateException.class,
                () -> context.setIntegration(EarthIntegrationSettings.Option.AQUATIC, true));
    }
}
