/*
 * Replaces vanilla's choice of the initial world spawn for Earth worlds whose survival version is
 * enabled. At the head of setInitialSpawn it takes a position from EarthSurvivalSpawn and stores
 * it. It can place the vanilla bonus chest there and logs the selection statistics. It then
 * cancels the vanilla method so vanilla's own search does not run. Debug worlds and non-Earth
 * generators fall through to vanilla unchanged.
 */
package garsavex.mixin;

import garsavex.GarsaVex;
import garsavex.config.SurvivalPolicies;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.EarthSurvivalSpawn;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.MiscOverworldFeatures;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class SurvivalSpawnMixin {
    @Inject(method = "setInitialSpawn(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/storage/ServerLevelData;ZZ)V", at = @At("HEAD"), cancellable = true)
    private static void garsavex$safeNaturalSpawn(
        ServerLevel world,
        ServerLevelData properties,
        boolean bonusChest,
        boolean debugWorld,
        CallbackInfo ci
    ) {
        if (debugWorld || !(world.getChunkSource().getGenerator().getBiomeSource()
            instanceof EarthBiomeSource source) || !SurvivalPolicies.enabled(source.config().survivalVersion())) {
            return;
        }
        EarthSurvivalSpawn.Selection choice = EarthSurvivalSpawn.select(world, source);
        // The spawn angle is always stored as 0.
        properties.setSpawn(choice.position(), 0.0F);
        if (bonusChest) {
            // If the configured-feature registry or the bonus-chest holder is missing, no chest is
            // placed and no error is raised.
            world.registryAccess().registry(Registries.CONFIGURED_FEATURE)
                .flatMap(r -> r.getHolder(MiscOverworldFeatures.BONUS_CHEST))
                .ifPresent(feature -> feature.value().place(
                    world, world.getChunkSource().getGenerator(), world.random, choice.position()));
        }
        GarsaVex.LOGGER.info(
            "Natural survival spawn {} after {} bounded candidates, logs={}, grass={}, relief={}",
            choice.position(), choice.candidatesGenerated(), choice.logBlocks(),
            choice.grassBlocks(), choice.localRelief());
        // Cancelling prevents vanilla from running its own spawn search and overwriting the
        // position chosen above.
        ci.cancel();
    }
}
