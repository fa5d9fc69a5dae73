/*
 * Removes the aquatic mod's biome modifiers that add or remove features from NeoForge's modifier
 * pass on Earth overworlds. The wrap sits on the registry holders() stream that runModifiers
 * walks. For the biome-modifier registry on an Earth world it filters that stream; every other
 * registry, and every other world, gets the stream unchanged.
 */
package garsavex.fabric.aquatic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import garsavex.fabric.aquatic.HybridAquaticPolicy;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.world.BiomeModifiers;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ServerLifecycleHooks.class, remap = false)
public abstract class NeoForgeHybridAquaticFeaturesMixin {
    @WrapOperation(method = "runModifiers", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/core/Registry;holders()Ljava/util/stream/Stream;"
    ))
    private static Stream<? extends Holder.Reference<?>> garsavex$preserveEarthBiomeFeatures(
            Registry<?> registry,
            Operation<Stream<? extends Holder.Reference<?>>> operation,
            MinecraftServer server
    ) {
        Stream<? extends Holder.Reference<?>> stream = operation.call(registry);
        if (!registry.key().equals(NeoForgeRegistries.Keys.BIOME_MODIFIERS)
                || !HybridAquaticPolicy.isEarthOverworld(server.registryAccess())) {
            return stream;
        }
        // An entry is kept if its key is outside hybrid_aquatic, or if its value is neither an
        // AddFeatures nor a RemoveFeatures modifier. So a hybrid_aquatic add-features entry is
        // dropped, while a hybrid_aquatic modifier of another kind, or any entry from another
        // namespace, passes.
        return stream.filter(reference ->
                !"hybrid_aquatic".equals(reference.key().location().getNamespace())
                        || (!(reference.value() instanceof BiomeModifiers.AddFeaturesBiomeModifier)
                        && !(reference.value() instanceof BiomeModifiers.RemoveFeaturesBiomeModifier)));
    }
}
