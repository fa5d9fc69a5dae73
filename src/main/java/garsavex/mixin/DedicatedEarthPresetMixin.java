/*
 * Runs at the head of WorldDimensionData.create, before vanilla resolves level-type into a preset.
 * A level-type that names this mod's namespace but is malformed or not in the WORLD_PRESET
 * registry throws IllegalStateException. That stops dimension creation instead of letting vanilla
 * fall back to another preset.
 */
package garsavex.mixin;

import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Validates explicit Earth preset IDs where the dedicated server resolves level-type. */
@Mixin(targets = "net/minecraft/server/dedicated/DedicatedServerProperties$WorldDimensionData")
public abstract class DedicatedEarthPresetMixin {
    @Shadow @Final private String levelType;

    @Inject(method = "create(Lnet/minecraft/core/RegistryAccess;)Lnet/minecraft/world/level/levelgen/WorldDimensions;",
            at = @At("HEAD"))
    private void garsavex$checkRequestedPreset(RegistryAccess registryAccess,
            CallbackInfoReturnable<WorldDimensions> callback) {
        // The predicate looks up the registry only when a namespaced value actually needs
        // checking. registryOrThrow fails if the WORLD_PRESET registry is absent.
        garsavex$validateEarthPreset(this.levelType, id -> registryAccess
                .registryOrThrow(Registries.WORLD_PRESET).containsKey(id));
    }

    /**
     * Being static and taking a predicate keeps the check independent of any particular registry
     * access.
     */
    @Unique
    private static void garsavex$validateEarthPreset(String requested, Predicate<ResourceLocation> registered) {
        // Only values starting with "garsavex:" are checked. A null or any other level-type passes
        // through to vanilla untouched.
        if (requested != null && requested.startsWith("garsavex:")) {
            // tryParse returns null for characters a resource location does not allow. For
            // example, "garsavex:Earth" has an uppercase letter, becomes null and leads to the
            // exception.
            ResourceLocation id = ResourceLocation.tryParse(requested);
            // A malformed ID and a well-formed but unregistered one take the same error path.
            if (id == null || !registered.test(id)) {
                throw new IllegalStateException("Vanilla Earth cannot create the requested world: unknown or invalid server.properties level-type='"
                        + requested + "'. Install the correct Vanilla Earth JAR and use a registered preset, such as garsavex:earth_543, garsavex:earth_326 or garsavex:earth_217. Vanilla terrain will not be substituted for an invalid Earth preset.");
            }
        }
    }
}
