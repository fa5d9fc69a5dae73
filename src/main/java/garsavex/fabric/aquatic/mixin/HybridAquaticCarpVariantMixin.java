/*
 * Replaces the variant a wild carp gets during spawn setup. The wrapped biome lookup still runs,
 * and its result goes with the mob, the level and the spawn reason to
 * HybridAquaticPolicy.chooseWildVariant. Whatever that returns becomes the value the spawn method
 * continues with.
 */
package garsavex.fabric.aquatic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import garsavex.fabric.aquatic.HybridAquaticPolicy;

import net.minecraft.core.Holder;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "dev/hybridlabs/aquatic/entity/fish/CarpEntity", remap = false)
public abstract class HybridAquaticCarpVariantMixin {
    @WrapOperation(method = {"method_5943", "finalizeSpawn"}, remap = false, at = @At(
            value = "INVOKE",
            remap = false,
            target = "Ldev/hybridlabs/aquatic/entity/fish/CarpEntity$Companion$Type$Companion;fromBiome"
    ))
    private @Coerce Object garsavex$chooseCarpBeforePattern(
            @Coerce Object companion,
            Holder<Biome> biome,
            @Coerce Object random,
            Operation<Object> original,
            ServerLevelAccessor world,
            DifficultyInstance difficulty,
            MobSpawnType reason
    ) {
        // The original lookup is called first, so any random draws it makes still happen; its
        // result is cast to Enum<?>, the type chooseWildVariant takes.
        return HybridAquaticPolicy.chooseWildVariant(
                (Mob) (Object) this,
                world,
                reason,
                (Enum<?>) original.call(companion, biome, random)
        );
    }
}
