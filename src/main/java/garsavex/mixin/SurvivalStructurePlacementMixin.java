/*
 * Rewrites the list of structure sets that a chunk generator's structure state will place, once
 * its constructor has finished. It acts only for EarthBiomeSource. Village sets pass through
 * OrdinaryVillagePolicy according to the world's ordinaryVillages setting. With survival enabled,
 * the stronghold set is also rebuilt with its own structures but an EarthStrongholdPlacement.
 * Non-Earth sources keep the list the constructor built.
 */
package garsavex.mixin;

import garsavex.config.SurvivalPolicies;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.structures.EarthStrongholdPlacement;
import garsavex.worldgen.structures.OrdinaryVillagePolicy;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGeneratorStructureState.class)
public abstract class SurvivalStructurePlacementMixin {
    /**
     * This field is declared final in the target class and made mutable here so the injection can
     * reassign it after construction.
     */
    @Shadow @Final @Mutable private List<Holder<StructureSet>> possibleStructureSets;

    @Inject(
        method = "<init>(Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/biome/BiomeSource;JJLjava/util/List;)V",
        at = @At("RETURN")
    )
    private void garsavex$survivalPlacement(
            RandomState noise, BiomeSource biomes, long seed, long ringSeed,
            List<Holder<StructureSet>> sets, CallbackInfo ci) {
        if (!(biomes instanceof EarthBiomeSource earth)) {
            return;
        }
        boolean survival = SurvivalPolicies.enabled(earth.config().survivalVersion());
        // With survival off and ordinary villages allowed, the list is left exactly as the
        // constructor built it.
        if (!survival && earth.config().villages().ordinaryVillages()) {
            return;
        }
        // The predicate picks the entry keyed minecraft:villages. How the two boolean arguments
        // are used is decided inside OrdinaryVillagePolicy.
        List<Holder<StructureSet>> selected = OrdinaryVillagePolicy.filter(
            sets, true, earth.config().villages().ordinaryVillages(),
            entry -> entry.is(ResourceLocation.withDefaultNamespace("villages")));
        // Only the minecraft:strongholds entry is replaced. It becomes an unregistered direct
        // holder that keeps the original structures and swaps the placement. The resulting list is
        // unmodifiable.
        possibleStructureSets = survival
            ? selected.stream().map(entry -> entry.is(
                    ResourceLocation.withDefaultNamespace("strongholds"))
                    ? Holder.direct(new StructureSet(entry.value().structures(),
                        new EarthStrongholdPlacement(earth.config())))
                    : entry).toList()
            : selected;
    }
}
