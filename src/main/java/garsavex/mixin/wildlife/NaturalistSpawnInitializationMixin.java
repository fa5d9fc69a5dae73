/*
 * Wraps the Mob.finalizeSpawn call inside NeoForge's EventHooks.finalizeMobSpawn so that it runs
 * through NaturalistSpawnContext.initialize. The call itself is passed in as a deferred action,
 * which lets the context code act around it instead of only before it.
 */
package garsavex.mixin.wildlife;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import garsavex.wildlife.NaturalistSpawnContext;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs each spawn's finalizeSpawn inside the Naturalist spawn context, so the variant filter acts.
 * NeoForge routes the game's finalizeSpawn calls through EventHooks.finalizeMobSpawn; its event
 * fires before the call and cannot wrap it.
 */
@Mixin(value = EventHooks.class, remap = false)
public abstract class NaturalistSpawnInitializationMixin {
    /**
     * remap is false on the class because EventHooks is a NeoForge class, while the target
     * descriptor names a game method; WrapOperation applies to every matching finalizeSpawn call
     * inside finalizeMobSpawn.
     */
    @WrapOperation(method = "finalizeMobSpawn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Mob;finalizeSpawn(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/world/DifficultyInstance;Lnet/minecraft/world/entity/MobSpawnType;Lnet/minecraft/world/entity/SpawnGroupData;)Lnet/minecraft/world/entity/SpawnGroupData;"))
    private static SpawnGroupData garsavex$initializeInContext(Mob mob, ServerLevelAccessor world,
            DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, Operation<SpawnGroupData> original) {
        // The supplier reuses the arguments captured here, so the context runs exactly the call
        // the game made and its result is what this method returns.
        return NaturalistSpawnContext.initialize(mob, world, () -> original.call(mob, world, difficulty, reason, data));
    }
}
