/*
 * Replaces the skip checker argument of every ellipsoid carve when the seeded router contains a
 * surface-cave policy. The native decision is checked first and is never overturned: a position it
 * skips stays skipped. Otherwise SurfaceCarverTaper decides from the policy's cave weight at that
 * block.
 */
package garsavex.mixin;

import garsavex.worldgen.EarthSurfaceCaveDensity;
import garsavex.worldgen.SurfaceCarverTaper;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Wraps the carver's skip checker so that, when a surface-cave policy is present, carving is also
 * tapered by the policy's cave weight.
 */
@Mixin(WorldCarver.class)
public abstract class SurfaceCaveCarverMixin {
    @ModifyVariable(
            method = "carveEllipsoid(Lnet/minecraft/world/level/levelgen/carver/CarvingContext;Lnet/minecraft/world/level/levelgen/carver/CarverConfiguration;Lnet/minecraft/world/level/chunk/ChunkAccess;Ljava/util/function/Function;Lnet/minecraft/world/level/levelgen/Aquifer;DDDDDLnet/minecraft/world/level/chunk/CarvingMask;Lnet/minecraft/world/level/levelgen/carver/WorldCarver$CarveSkipChecker;)Z",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private WorldCarver.CarveSkipChecker garsavex$surfaceEligibility(
            WorldCarver.CarveSkipChecker original, CarvingContext context,
            CarverConfiguration config, ChunkAccess chunk,
            Function<BlockPos, Holder<Biome>> posToBiome, Aquifer aquifer,
            double centerX, double centerY, double centerZ, double width, double height,
            CarvingMask mask, WorldCarver.CarveSkipChecker supplied) {
        EarthSurfaceCaveDensity policy = EarthSurfaceCaveDensity.find(
                context.randomState().router().finalDensity());
        // With no policy, the original checker is returned and carving is left unaltered.
        if (policy == null) return original;
        // This predicate is bound to the context captured at method entry, not to the context
        // passed in on each later call.
        SurfaceCarverTaper.NativePredicate nativeSkip = (x, y, z, blockY) ->
                original.shouldSkip(context, x, y, z, blockY);
        return (actualContext, x, y, z, blockY) -> {
            if (original.shouldSkip(actualContext, x, y, z, blockY)) return true;
            // x and z arrive relative to the ellipsoid centre, scaled by its horizontal width;
            // e.g. centerX 100.5, x -0.5 and width 4 give floor(98.5) = 98. blockY is already
            // absolute.
            int blockX = (int) Math.floor(centerX + x * width);
            int blockZ = (int) Math.floor(centerZ + z * width);
            // The weight is sampled at one block point, built only from the reconstructed
            // coordinates.
            double weight = policy.caveWeight(new DensityFunction.SinglePointContext(
                    blockX, blockY, blockZ));
            return SurfaceCarverTaper.skip(nativeSkip, x, y, z, blockY, weight);
        };
    }
}
