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
@Mixin(targets = "dev/hybridlabs/aquatic/entity/critter/StarfishEntity", remap = false)
public abstract class HybridAquaticStarfishVariantMixin {
    /**
     * Matching both names covers either spelling of finalizeSpawn. Replacing fromBiome's result
     * means the later code in finalizeSpawn sees the chosen variant.
     */
    @WrapOperation(method = {"method_5943", "finalizeSpawn"}, remap = false, at = @At(
            value = "INVOKE",
            remap = false,
            target = "Ldev/hybridlabs/aquatic/entity/critter/StarfishEntity$Companion$Type$Companion;fromBiome"
    ))
    private @Coerce Object garsavex$chooseStarfishBeforePattern(
            @Coerce Object companion,
            Holder<Biome> biome,
            @Coerce Object random,
            Operation<Object> original,
            ServerLevelAccessor world,
            DifficultyInstance difficulty,
            MobSpawnType reason
    ) {
        // The original fromBiome call still runs, and its result is the input the policy may keep
        // or replace. A non-enum result would throw ClassCastException.
        return HybridAquaticPolicy.chooseWildVariant(
                (Mob) (Object) this,
                world,
                reason,
                (Enum<?>) original.call(companion, biome, random)
        );
    }
}
