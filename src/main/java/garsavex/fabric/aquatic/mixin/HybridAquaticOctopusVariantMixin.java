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
@Mixin(targets = "dev/hybridlabs/aquatic/entity/cephalopod/OctopusEntity", remap = false)
public abstract class HybridAquaticOctopusVariantMixin {
    /**
     * Both names are targeted so either form of finalizeSpawn is matched. Only the fromBiome call
     * is wrapped, leaving the rest of the method as it was.
     */
    @WrapOperation(method = {"method_5943", "finalizeSpawn"}, remap = false, at = @At(
            value = "INVOKE",
            remap = false,
            target = "Ldev/hybridlabs/aquatic/entity/cephalopod/OctopusEntity$Companion$Type$Companion;fromBiome"
    ))
    private @Coerce Object garsavex$chooseOctopusBeforeOverlay(
            @Coerce Object companion,
            Holder<Biome> biome,
            @Coerce Object random,
            Operation<Object> original,
            ServerLevelAccessor world,
            DifficultyInstance difficulty,
            MobSpawnType reason
    ) {
        // The biome-based variant is passed in as the default. Whatever the policy returns is used
        // in its place, and it must be the same enum type.
        return HybridAquaticPolicy.chooseWildVariant(
                (Mob) (Object) this,
                world,
                reason,
                (Enum<?>) original.call(companion, biome, random)
        );
    }
}
