/*
 * Hooks the return of createDimensions on the dedicated server's properties. The raw level-type
 * and generator-settings strings, the generateStructures option, the level name, the registries
 * and the vanilla result are passed to DedicatedEarthCreation.applyNewWorld. Whatever it returns
 * replaces the dimensions the server will create.
 */
package garsavex.mixin;

import garsavex.server.DedicatedEarthCreation;

import java.util.Properties;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.dedicated.Settings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies Earth creation choices from server.properties to the dimensions the dedicated server creates. */
@Mixin(DedicatedServerProperties.class)
public abstract class DedicatedEarthCreationMixin extends Settings<DedicatedServerProperties> {
    @Shadow @Final public WorldOptions worldOptions;
    @Shadow @Final public String levelName;

    /**
     * The constructor exists only because the mixin extends Settings. It is what gives access to
     * the inherited properties field read below.
     */
    protected DedicatedEarthCreationMixin(Properties properties) {
        super(properties);
    }

    @Inject(method = "createDimensions(Lnet/minecraft/core/RegistryAccess;)Lnet/minecraft/world/level/levelgen/WorldDimensions;",
            at = @At("RETURN"), cancellable = true)
    private void garsavex$applyNewCreationChoices(RegistryAccess registries,
            CallbackInfoReturnable<WorldDimensions> callback) {
        // Raw property strings are read instead of parsed fields. A missing generator-settings key
        // becomes an empty JSON object, "{}", so applyNewWorld never receives null for it.
        WorldDimensions adjusted = DedicatedEarthCreation.applyNewWorld(
                properties.getProperty("level-type"), properties.getProperty("generator-settings", "{}"),
                worldOptions.generateStructures(), levelName, registries, callback.getReturnValue());
        callback.setReturnValue(adjusted);
    }
}
