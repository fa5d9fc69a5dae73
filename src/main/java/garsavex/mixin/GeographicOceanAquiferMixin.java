/*
 * Replaces the aquifer each noise chunk builds, choosing by the router's final density. A
 * hydrology marker must wrap an approved ocean constraint and is handed to HydrologyAquifer. A
 * bare ocean constraint gets an inline aquifer that forces sea water in ocean and exterior
 * columns. Any other router keeps the native aquifer, which is wrapped only when shoreline tracing
 * is on. The native aquifer is built first because every branch falls back to it or passes it on.
 */
package garsavex.mixin;

import garsavex.validation.ShorelineNoiseTrace;
import garsavex.worldgen.EarthHydrologyDensity;
import garsavex.worldgen.EarthOceanConstraint;
import garsavex.worldgen.HydrologyAquifer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NoiseChunk.class)
public abstract class GeographicOceanAquiferMixin {
    @Redirect(
            method = "<init>(ILnet/minecraft/world/level/levelgen/RandomState;IILnet/minecraft/world/level/levelgen/NoiseSettings;Lnet/minecraft/world/level/levelgen/DensityFunctions$BeardifierOrMarker;Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;Lnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;Lnet/minecraft/world/level/levelgen/blending/Blender;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/Aquifer;create(Lnet/minecraft/world/level/levelgen/NoiseChunk;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/levelgen/NoiseRouter;Lnet/minecraft/world/level/levelgen/PositionalRandomFactory;IILnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;)Lnet/minecraft/world/level/levelgen/Aquifer;"
            )
    )
    private Aquifer garsavex$marineWater(NoiseChunk sampler, ChunkPos chunk, NoiseRouter router,
                                         PositionalRandomFactory random, int bottom, int height,
                                         Aquifer.FluidPicker fluid) {
        Aquifer nativeAquifer = Aquifer.create(sampler, chunk, router, random, bottom, height, fluid);
        // Hydrology profiles never reach the inline ocean aquifer below: they fail at once when
        // the unwrapped input is anything other than an ocean constraint.
        if (router.finalDensity() instanceof EarthHydrologyDensity hydro) {
            if (EarthHydrologyDensity.unwrap(hydro.input()) instanceof EarthOceanConstraint approved) {
                return HydrologyAquifer.wrap(sampler, chunk, router, random, bottom, height, fluid,
                                             nativeAquifer, hydro, approved);
            }
            throw new IllegalStateException("Freshwater profile lost approved marine guard");
        }
        if (router.finalDensity() instanceof EarthOceanConstraint ocean) {
            return new Aquifer() {
                private final int seaLevel = ocean.config().seaLevel();
                private final int exteriorWaterMinY = ocean.exteriorWaterMinY();
                // Biome versions 9 and up cap interior marine density and cache the ocean test per
                // column; older versions use the fixed 12-block band further down.
                private final boolean exactMarineCap = ocean.config().biomeVersion() >= 9;
                // The per-column caches hold 0 for unknown, 1 for true and 2 for false, indexed by
                // slot. The exterior cache exists only under exterior policy 1; otherwise no
                // column counts as exterior.
                private final byte[] marineColumns = exactMarineCap ? new byte[256] : null;
                private final byte[] exteriorColumns = ocean.exteriorPolicy() == 1
                        ? new byte[256] : null;
                // Holds the result of the latest computeSubstance call for
                // shouldScheduleFluidUpdate; every path through computeSubstance assigns it.
                private boolean marine;

                // Maps a column inside this chunk to its index in the 16x16 cache and returns -1
                // elsewhere, so callers query the constraint uncached. Example: chunk (2,-1) with
                // x=37, z=-5 gives (11<<4)|5 = 181.
                private int slot(int x, int z) {
                    return x >> 4 == chunk.x && z >> 4 == chunk.z
                            ? ((z & 15) << 4) | (x & 15) : -1;
                }

                private boolean exterior(int x, int z, int slot) {
                    if (exteriorColumns == null) return false;
                    if (slot < 0) return ocean.exterior(x, z);
                    if (exteriorColumns[slot] == 0) {
                        exteriorColumns[slot] = (byte) (ocean.exterior(x, z) ? 1 : 2);
                    }
                    return exteriorColumns[slot] == 1;
                }

                private boolean oceanColumn(int x, int z, int slot) {
                    if (slot < 0) return ocean.ocean(x, z);
                    if (marineColumns[slot] == 0) {
                        marineColumns[slot] = (byte) (ocean.ocean(x, z) ? 1 : 2);
                    }
                    return marineColumns[slot] == 1;
                }

                @Override
                public BlockState computeSubstance(DensityFunction.FunctionContext pos, double density) {
                    int x = pos.blockX();
                    int y = pos.blockY();
                    int z = pos.blockZ();
                    int slot = slot(x, z);
                    if (exterior(x, z, slot)) {
                        marine = false;
                        // Exterior columns ignore density: with sea level 63, y from
                        // exteriorWaterMinY through 62 is water and 63 upward is air; only cells
                        // below exteriorWaterMinY reach the native aquifer.
                        if (y >= exteriorWaterMinY) {
                            marine = y < seaLevel;
                            return marine
                                    ? Blocks.WATER.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState();
                        }
                        return nativeAquifer.computeSubstance(pos, density);
                    }
                    if (exactMarineCap) {
                        marine = false;
                        // Only layers from seaLevel - 1 upward are capped, and only y = seaLevel -
                        // 1 can set marine. Capped cells at or above sea level still use the fluid
                        // picker. A capped density that stays positive goes to the native aquifer
                        // in place of the original.
                        if (y >= seaLevel - 1 && oceanColumn(x, z, slot)) {
                            density = ocean.capInteriorMarineDensity(y, density);
                            if (density <= 0.0) {
                                marine = y < seaLevel;
                                return fluid.computeFluid(x, y, z).at(y);
                            }
                        }
                        return nativeAquifer.computeSubstance(pos, density);
                    }
                    // In the legacy band, only cells with density <= 0 in the 12 layers below sea
                    // level of an ocean column take the picker's fluid, e.g. y 51 to 62 for sea
                    // level 63. The ocean test is not cached here.
                    marine = density <= 0.0 && y >= seaLevel - 12 && y < seaLevel
                                && ocean.ocean(x, z);
                    return marine
                            ? fluid.computeFluid(x, y, z).at(y)
                            : nativeAquifer.computeSubstance(pos, density);
                }

                @Override
                public boolean shouldScheduleFluidUpdate() {
                    return marine || nativeAquifer.shouldScheduleFluidUpdate();
                }
            };
        }
        // The tracing wrapper returns the native results unchanged and only reports each position,
        // density and resulting state.
        if (!ShorelineNoiseTrace.enabled()) return nativeAquifer;
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext pos, double density) {
                BlockState state = nativeAquifer.computeSubstance(pos, density);
                ShorelineNoiseTrace.observe(pos, density, state);
                return state;
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return nativeAquifer.shouldScheduleFluidUpdate();
            }
        };
    }
}
