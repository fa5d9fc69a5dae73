/*
 * Finds the EarthOceanConstraint inside the overworld's final density function, checks it against
 * the biome source, and builds the ExteriorOceanPolicy that block placement then consults through
 * permits. Ordinary saves get a null policy, which permits everything, while a save whose biome
 * and density settings disagree fails at once.
 */
package garsavex.worldgen;

import garsavex.worldgen.boundary.ExteriorOceanPolicy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Connects saved noise settings to the exterior-ocean policy. */
public final class ExteriorOceanGeneration {
    private ExteriorOceanGeneration() {}

    /** Unwraps holders and hydrology wrappers down to the ocean constraint, if any. */
    public static EarthOceanConstraint ocean(RandomState randomState) {
        DensityFunction function = randomState.router().finalDensity();
        // The hop limit stops a cyclic or unexpectedly deep wrapper chain; going past it throws
        // rather than returning a guess.
        for (int hops = 0; hops < 32; hops++) {
            if (function instanceof EarthOceanConstraint constraint) return constraint;
            if (function instanceof DensityFunctions.HolderHolder holder) {
                // Holder wrappers are followed through their bound value.
                function = holder.function().value();
            } else if (function instanceof EarthHydrologyDensity hydrology) {
                function = hydrology.input();
            } else {
                // Any other function type means there is no constraint to find.
                return null;
            }
        }
        throw new IllegalStateException("Excessive exterior-ocean wrapper spine");
    }

    /** Null for ordinary saves; a mismatched biome and density pairing fails. */
    public static ExteriorOceanPolicy policy(ServerLevel level) {
        if (!level.dimension().equals(Level.OVERWORLD)) return null;
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Non-GarsaVex biome sources and exterior policy 0 both count as ordinary saves.
        if (!(generator.getBiomeSource() instanceof EarthBiomeSource source)
                || source.exteriorPolicy() == 0) {
            return null;
        }
        if (!(generator instanceof NoiseBasedChunkGenerator)) {
            throw new IllegalStateException(
                    "Exterior-ocean profile requires native noise generation");
        }
        EarthOceanConstraint ocean = ocean(level.getChunkSource().randomState());
        // Both sides must report policy 1 and agree on scale, sea level, dataset and geographic
        // bounds; any difference throws instead of mixing two profiles.
        if (ocean == null || ocean.exteriorPolicy() != 1
                || source.exteriorPolicy() != 1
                || source.config().scale() != ocean.config().scale()
                || source.config().seaLevel() != ocean.config().seaLevel()
                || !source.config().datasetId().equals(ocean.config().datasetId())
                || !source.geographicBounds().equals(ocean.geographicBounds())) {
            throw new IllegalStateException("Saved exterior biome and density policies disagree");
        }
        // The wrap flag is true for any nonzero wrap policy.
        return new ExteriorOceanPolicy(source.geographicBounds(), source.config().seaLevel(),
                source.config().wrapPolicy() != 0);
    }

    public static boolean permits(ExteriorOceanPolicy policy,
            int x, int y, int z, BlockState state) {
        // The policy receives only whether the state is air and whether it is a water source
        // block; a null policy permits every placement.
        return policy == null || policy.permits(
                x, y, z, state.isAir(), state.is(Blocks.WATER) && state.getFluidState().isSource());
    }
}
