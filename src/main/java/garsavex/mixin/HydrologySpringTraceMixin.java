/*
 * Records each spring feature that actually placed, once native placement has returned, whenever
 * feature tracing is active. It runs at RETURN, so it only observes and never changes the result.
 */
package garsavex.mixin;

import garsavex.validation.HydrologyFeatureTrace;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SpringFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpringFeature.class)
public abstract class HydrologySpringTraceMixin {
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("RETURN"))
    private void garsavex$observeNativeSpring(FeaturePlaceContext<SpringConfiguration> context,
                                              CallbackInfoReturnable<Boolean> result) {
        // Failed placements (false) are ignored. The fluid is logged by its registry id, such as
        // minecraft:water, together with the server level and the feature origin.
        if (result.getReturnValue() && HydrologyFeatureTrace.active()) {
            HydrologyFeatureTrace.spring(
                    context.level().getLevel(), context.origin(),
                    BuiltInRegistries.FLUID.getKey(context.config().state.getType()).toString());
        }
    }
}
