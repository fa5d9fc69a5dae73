/*
 * Keeps the aquatic mod's surface rules out of Earth worlds. It wraps the call that merges modded
 * surface rules into a generator's base rule. When the generator's biome source is an
 * EarthBiomeSource, entries whose id is in the hybrid_aquatic namespace are dropped first; every
 * other generator gets the merge as before.
 */
package garsavex.fabric.aquatic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.datafixers.util.Pair;

import garsavex.worldgen.EarthBiomeSource;

import java.util.ArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev/worldgen/lithostitched/worldgen/surface/SurfaceRuleManager", remap = false)
public abstract class HybridAquaticSurfaceMixin {
    @WrapOperation(method = "applySurfaceRules", at = @At(
            value = "INVOKE",
            remap = false,
            target = "Ldev/worldgen/lithostitched/worldgen/surface/SurfaceRuleManager;buildModdedSurfaceRules"
    ))
    private static SurfaceRules.RuleSource garsavex$preserveEarthSurface(
            ArrayList<Pair<ResourceLocation, ?>> rules,
            SurfaceRules.RuleSource baseRule,
            Operation<SurfaceRules.RuleSource> original,
            @Local NoiseBasedChunkGenerator generator
    ) {
        if (!(generator.getBiomeSource() instanceof EarthBiomeSource)) {
            return original.call(rules, baseRule);
        }

        // The rules are copied before removal so the caller's list stays as it was. If nothing
        // remains, the base rule is returned without calling the merge; a list such as
        // [hybrid_aquatic:a, other:b] is merged as [other:b].
        ArrayList<Pair<ResourceLocation, ?>> compatibleRules = new ArrayList<>(rules);
        compatibleRules.removeIf(entry -> "hybrid_aquatic".equals(entry.getFirst().getNamespace()));
        return compatibleRules.isEmpty() ? baseRule : original.call(compatibleRules, baseRule);
    }
}
