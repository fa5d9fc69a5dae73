/*
 * Hands a wide set of aquatic mobs to HybridAquaticPolicy once their own spawn setup has finished.
 * One injection at the return of each target's spawn method passes the mob, the level and the
 * spawn reason to selectWildVariant. Anything the policy changes is therefore applied on top of
 * what the target set during spawning, unlike the carp, octopus and starfish mixins, which wrap
 * the biome lookup inside the method.
 */
package garsavex.fabric.aquatic.mixin;

import garsavex.fabric.aquatic.HybridAquaticPolicy;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "dev/hybridlabs/aquatic/entity/cephalopod/CuttlefishEntity",
        "dev/hybridlabs/aquatic/entity/critter/SeaCucumberEntity",
        "dev/hybridlabs/aquatic/entity/critter/SeaSlugEntity",
        "dev/hybridlabs/aquatic/entity/critter/SeaUrchinEntity",
        "dev/hybridlabs/aquatic/entity/crustacean/DecoratorCrabEntity",
        "dev/hybridlabs/aquatic/entity/crustacean/LobsterEntity",
        "dev/hybridlabs/aquatic/entity/fish/BoxfishEntity",
        "dev/hybridlabs/aquatic/entity/fish/ClownfishEntity",
        "dev/hybridlabs/aquatic/entity/fish/GoldfishEntity",
        "dev/hybridlabs/aquatic/entity/fish/MahiEntity",
        "dev/hybridlabs/aquatic/entity/fish/OceanSunfishEntity",
        "dev/hybridlabs/aquatic/entity/fish/PlecoEntity",
        "dev/hybridlabs/aquatic/entity/fish/RockfishEntity",
        "dev/hybridlabs/aquatic/entity/fish/SeadragonEntity",
        "dev/hybridlabs/aquatic/entity/fish/SeahorseEntity",
        "dev/hybridlabs/aquatic/entity/fish/StingrayEntity",
        "dev/hybridlabs/aquatic/entity/fish/SurgeonfishEntity",
        "dev/hybridlabs/aquatic/entity/fish/TetraEntity",
        "dev/hybridlabs/aquatic/entity/fish/TroutEntity",
        "dev/hybridlabs/aquatic/entity/fish/TunaEntity",
        "dev/hybridlabs/aquatic/entity/fish/WrasseEntity",
        "dev/hybridlabs/aquatic/entity/jellyfish/CepheidaeJellyfishEntity",
        "dev/hybridlabs/aquatic/entity/jellyfish/CombJellyEntity",
        "dev/hybridlabs/aquatic/entity/jellyfish/SeaNettleEntity",
        "dev/hybridlabs/aquatic/entity/mammal/OtterEntity",
        "dev/hybridlabs/aquatic/entity/shark/HoundSharkEntity"
}, remap = false)
public abstract class HybridAquaticVariantMixin {
    // The returned SpawnGroupData is neither read nor replaced; difficulty and data are present
    // only to match the target's signature, and both method names are listed so either runtime
    // name matches.
    @Inject(method = {"method_5943", "finalizeSpawn"}, at = @At("RETURN"), remap = false)
    private void garsavex$assignGeographicVariant(
            ServerLevelAccessor world,
            DifficultyInstance difficulty,
            MobSpawnType reason,
            SpawnGroupData data,
            CallbackInfoReturnable<SpawnGroupData> callback
    ) {
        HybridAquaticPolicy.selectWildVariant((Mob) (Object) this, world, reason);
    }
}
