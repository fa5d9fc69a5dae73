/*
 * Skips the aquatic mod's density-function changes on Earth worlds. Before the body of
 * apply(MinecraftServer) runs in either target, the hook asks HybridAquaticPolicy.isEarthOverworld
 * about the server's registries and cancels the whole call when the answer is true.
 */
package garsavex.fabric.aquatic.mixin;

import garsavex.fabric.aquatic.HybridAquaticPolicy;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "dev/hybridlabs/aquatic/world/gen/densityfunction/DensityFunctionWrappers",
        "dev/hybridlabs/aquatic/world/gen/densityfunction/TrenchCarver"
}, remap = false)
public abstract class HybridAquaticDensityMixin {
    @Inject(method = "apply(Lnet/minecraft/server/MinecraftServer;)V", at = @At("HEAD"), cancellable = true)
    private static void garsavex$preserveEarthDensity(MinecraftServer server, CallbackInfo callback) {
        // On any other world nothing is cancelled and apply runs as normal; @Pseudo stops loading
        // from failing when the target classes are absent.
        if (HybridAquaticPolicy.isEarthOverworld(server.registryAccess())) {
            callback.cancel();
        }
    }
}
