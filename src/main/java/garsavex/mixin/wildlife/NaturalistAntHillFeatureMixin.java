/*
 * Cancels placement of the ant hill world feature when the geographic spawn policy would not allow
 * the ant entity id at the feature's origin, so new colonies only generate inside the ant's range.
 * Because the class is marked pseudo, a missing target class does not fail loading.
 */
package garsavex.mixin.wildlife;

import garsavex.wildlife.GeographicSpawnPolicy;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Cancels Naturalist ant hill placement where ants may not spawn geographically. */
@Pseudo
@Mixin(targets = "com/crispytwig/naturalist/world/level/levelgen/feature/AntHillFeature", remap = false)
public abstract class NaturalistAntHillFeatureMixin {
    /**
     * The three names let the injector match whichever of them the target class declares. Remap is
     * off, so each name is matched exactly as written.
     */
    @Inject(method = {"method_13151", "generate", "place"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void garsavex$checkNewWildColonies(FeaturePlaceContext<NoneFeatureConfiguration> context,
            CallbackInfoReturnable<Boolean> callback) {
        if (!GeographicSpawnPolicy.canSpawnId(context.level(), "naturalist:ant", context.origin())) {
            // Setting a return value on a cancellable HEAD callback skips the placement body.
            // Returning false reports that nothing was placed.
            callback.setReturnValue(false);
        }
    }
}
