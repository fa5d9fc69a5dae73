/*
 * Wraps Minecraft's baseline aquifer in one that checks each block against a fixed order of rules:
 * exterior open-water columns, interior marine columns near sea level, freshwater shaping
 * sections, freshwater banks, and then the Earth hydrology column model. It falls back to the
 * baseline aquifer wherever none of these applies. Lookups for the aquifer's own chunk are
 * memoised in 256-entry arrays indexed by slot, while positions outside the chunk are sampled
 * again on every call. The tick flag holds whether the latest computeSubstance result needs a
 * fluid update, so shouldScheduleFluidUpdate must be read right after that call. The bank and
 * shaping layers, and the exact marine cap, exist only from certain policy versions.
 */
package garsavex.worldgen;

import garsavex.geo.GeographicHydrology;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

/** Direct Earth hydrology fluid model above Minecraft's baseline aquifer. */
public final class HydrologyAquifer {
    private HydrologyAquifer() {}
    public static Aquifer wrap(NoiseChunk sampler, ChunkPos chunk, NoiseRouter router,
                               PositionalRandomFactory random, int bottom, int height,
                               Aquifer.FluidPicker global, Aquifer baseline, EarthHydrologyDensity hydro,
                               EarthOceanConstraint ocean) {
        return new Aquifer() {
            // Reset at the start of each computeSubstance call; paths that return air or water
            // without setting it report no update.
            private boolean tick;
            // Chooses between capInteriorMarineDensity and the older ocean.constrain for marine
            // columns; it is evaluated once per aquifer.
            private final boolean exactMarineCap = ocean.config().biomeVersion() >= 9;
            private final FreshwaterBanks banks = hydro.inlandPolicyVersion() >= 2
                    ? new FreshwaterBanks(hydro, chunk) : null;
            private final FreshwaterShaping shaping = hydro.inlandPolicyVersion() >= 3
                    ? new FreshwaterShaping(hydro, chunk) : null;
            // Per-chunk caches indexed by slot; marine and exterior use 0 for not yet sampled, 1
            // for true and 2 for false.
            private final GeographicHydrology.Sample[] fields = new GeographicHydrology.Sample[256];
            private final EarthHydrologyDensity.Column[] columns = new EarthHydrologyDensity.Column[256];
            private final byte[] marine = new byte[256];
            private final byte[] exterior = new byte[256];
            // Returns -1 for columns outside this chunk. Example for chunk (2,-1): x=37 and z=-5
            // give the slot ((-5 & 15) << 4) | (37 & 15) = (11 << 4) | 5 = 181.
            private int slot(int x, int z) {
                return x >> 4 == chunk.x && z >> 4 == chunk.z
                        ? ((z & 15) << 4) | (x & 15) : -1;
            }
            private GeographicHydrology.Sample field(int x, int z, int slot) {
                if (slot < 0) return hydro.field(x, z);
                GeographicHydrology.Sample sample = fields[slot];
                if (sample == null) fields[slot] = sample = hydro.field(x, z);
                return sample;
            }
            private boolean ocean(int x, int z, int slot) {
                if (slot < 0) return ocean.ocean(x, z);
                if (marine[slot] == 0) marine[slot] = (byte) (ocean.ocean(x, z) ? 1 : 2);
                return marine[slot] == 1;
            }
            private boolean exterior(int x, int z, int slot) {
                // Exterior policy 0 turns exterior handling off without sampling the ocean
                // constraint.
                if (ocean.exteriorPolicy() == 0) return false;
                if (slot < 0) return ocean.exterior(x, z);
                if (exterior[slot] == 0) exterior[slot] = (byte) (ocean.exterior(x, z) ? 1 : 2);
                return exterior[slot] == 1;
            }
            private EarthHydrologyDensity.Column column(
                    int x, int z, int slot, GeographicHydrology.Sample sample) {
                if (slot < 0) return hydro.prepareColumn(x, z, sample);
                EarthHydrologyDensity.Column value = columns[slot];
                if (value == null) columns[slot] = value = hydro.prepareColumn(x, z, sample);
                return value;
            }
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext pos, double density) {
                tick = false;
                int slot = slot(pos.blockX(), pos.blockZ());
                // Exterior columns are checked first, so they never reach the marine or freshwater
                // rules.
                if (exterior(pos.blockX(), pos.blockZ(), slot)) {
                    // Exterior columns are open water down to the exterior minimum.
                    if (pos.blockY() >= ocean.exteriorWaterMinY()) {
                        // Water fills only the blocks strictly below sea level; blocks at or above
                        // it are air.
                        tick = pos.blockY() < ocean.config().seaLevel();
                        return tick ? Blocks.WATER.defaultBlockState()
                                : Blocks.AIR.defaultBlockState();
                    }
                    BlockState base = baseline.computeSubstance(pos, density);
                    tick = baseline.shouldScheduleFluidUpdate();
                    return base;
                }
                // The marine cap covers blocks from one below sea level upward. Lower blocks in
                // ocean columns continue through the freshwater and baseline rules.
                if (pos.blockY() >= ocean.config().seaLevel() - 1
                        && ocean(pos.blockX(), pos.blockZ(), slot)) {
                    density = exactMarineCap
                            ? ocean.capInteriorMarineDensity(pos.blockY(), density)
                            : ocean.constrain(pos, density);
                    tick = pos.blockY() < ocean.config().seaLevel();
                    // After capping, non-positive density takes the global fluid picker's fluid at
                    // this Y. Positive density returns null, which gives no fluid or air override.
                    return density <= 0.0
                            ? global.computeFluid(pos.blockX(), pos.blockY(), pos.blockZ())
                                  .at(pos.blockY())
                            : null;
                }
                GeographicHydrology.Sample sample = field(pos.blockX(), pos.blockZ(), slot);
                // Shaping applies only from 28 blocks below sea level upward; a LEGACY section
                // falls through to the bank and column rules.
                if (shaping != null
                        && pos.blockY() >= hydro.config().seaLevel() - 28) {
                    FreshwaterShaping.Section section = shaping.section(
                            pos.blockX(), pos.blockZ(), slot, sample);
                    if (section != FreshwaterShaping.Section.LEGACY) {
                        return shapeFreshwater(pos, density, section);
                    }
                }
                // Banks apply only to dry samples, from one below sea level upward, and only at or
                // above the bank's minimum Y.
                if (banks != null && !sample.water()
                        && pos.blockY() >= hydro.config().seaLevel() - 1) {
                    FreshwaterBanks.Bank bank = banks.bank(
                            pos.blockX(), pos.blockZ(), slot, sample);
                    if (pos.blockY() >= bank.minimumY()) {
                        double preserved = density;
                        // A weak bank (strength below 1) within 24 blocks of influenced water
                        // first takes the hydrology-constrained density as the value it preserves.
                        if (bank.strength() < 1.0
                                && sample.influenced() && sample.distance() > -24.0) {
                            preserved = hydro.constrain(
                                    pos, density, column(pos.blockX(), pos.blockZ(), slot, sample));
                        }
                        return dryBlock(pos, bank.constrain(pos.blockY(), density, preserved),
                                density, bank.minimumY());
                    }
                }
                // Falls back to the baseline when the column is uninfluenced, or dry and 24 or
                // more blocks from water, or deeper than depth+8 below the rounded-up head.
                // Example: head 62.3 and depth 5 give ceil 63, so blocks below Y 50 use the
                // baseline.
                if (!sample.influenced() || (!sample.water() && sample.distance() <= -24.0)
                        || pos.blockY() < Math.ceil(sample.head()) - sample.depth() - 8.0) {
                    BlockState base = baseline.computeSubstance(pos, density);
                    tick = baseline.shouldScheduleFluidUpdate();
                    return base;
                }
                EarthHydrologyDensity.Column column = column(pos.blockX(), pos.blockZ(), slot, sample);
                // From hydrology version 1 on, columns with no blend weight skip the constraint
                // entirely.
                if (hydro.config().hydrologyVersion() > 0 && column.blend() <= 0.0) {
                    // Columns outside the hydrology blend keep the baseline aquifer.
                    BlockState base = baseline.computeSubstance(pos, density);
                    tick = baseline.shouldScheduleFluidUpdate();
                    return base;
                }
                double original = density;
                density = hydro.constrain(pos, density, column);
                // In dry columns, water that the changed density would create at or above the
                // rounded-up head is checked again by dryBlock.
                if (!sample.water()) return dryBlock(pos, density, original, Math.ceil(sample.head()));
                // From the rounded-up bed floor upward the column is open: non-positive density
                // gives water below ceil(head) and air above it, and positive density gives null.
                if (pos.blockY() >= Math.ceil(column.floor())) {
                    tick = density <= 0.0 && pos.blockY() < Math.ceil(sample.head());
                    return density <= 0.0
                            ? (pos.blockY() < Math.ceil(sample.head())
                                    ? Blocks.WATER.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState())
                            : null;
                }
                // Below the bed floor the baseline still decides, but it sees the constrained
                // density.
                BlockState base = baseline.computeSubstance(pos, density);
                tick = baseline.shouldScheduleFluidUpdate();
                return base;
            }

            private BlockState shapeFreshwater(
                    DensityFunction.FunctionContext pos,
                    double density,
                    FreshwaterShaping.Section section) {
                int y = pos.blockY();
                // UNCHANGED sections, and blocks more than 2.5 below the section floor, get the
                // unmodified baseline.
                if (section == FreshwaterShaping.Section.UNCHANGED
                        || y < section.floor() - 2.5) {
                    BlockState base = baseline.computeSubstance(pos, density);
                    tick = baseline.shouldScheduleFluidUpdate();
                    return base;
                }
                // Positive below the floor and non-positive at or above it. Example: floor 60 at y
                // 58 gives a cap of 0.24.
                double cap = (section.floor() - y) * 0.12;
                if (section.water()) {
                    // In wet sections, blocks at or above ceil(floor) are water below section.head
                    // and air at or above it.
                    if (y >= Math.ceil(section.floor())) {
                        tick = y < section.head();
                        return tick ? Blocks.WATER.defaultBlockState()
                                : Blocks.AIR.defaultBlockState();
                    }
                    // The density is raised to at least a ramp that starts at 0 at 2.5 below the
                    // floor, limited by the cap. Example: floor 60 at y 58 gives min(0.24, 0.5 ×
                    // 0.12) = 0.06.
                    double shell = Math.min(cap, (y - section.floor() + 2.5) * 0.12);
                    density = Math.max(density, shell);
                    BlockState base = baseline.computeSubstance(pos, density);
                    tick = baseline.shouldScheduleFluidUpdate();
                    return base;
                }
                // Dry sections leave everything more than one block below the head to the
                // baseline.
                if (y < section.head() - 1) {
                    BlockState base = baseline.computeSubstance(pos, density);
                    tick = baseline.shouldScheduleFluidUpdate();
                    return base;
                }
                // From inland policy 4, blocks at or above the floor either keep a baseline fluid
                // or become air; the air path leaves tick false.
                if (hydro.inlandPolicyVersion() >= 4 && cap <= 0.0) {
                    // Keep any fluid the baseline places here; otherwise leave air.
                    BlockState original = baseline.computeSubstance(pos, density);
                    if (original == null || original.getFluidState().isEmpty()) {
                        return Blocks.AIR.defaultBlockState();
                    }
                    tick = baseline.shouldScheduleFluidUpdate();
                    return original;
                }
                // Otherwise the density is limited to the cap, and dryBlock removes water that
                // this change creates at or above the head.
                return dryBlock(pos, Math.min(density, cap), density, section.head());
            }

            // Evaluates the baseline with the changed density. At or above head, if the density
            // changed and the result is water, the baseline is run again with the original
            // density. That gives air if the second result has no fluid, gives the second result
            // if its fluid is not water, and otherwise keeps the water.
            private BlockState dryBlock(DensityFunction.FunctionContext pos, double density,
                                        double original, double head) {
                BlockState block = baseline.computeSubstance(pos, density);
                tick = baseline.shouldScheduleFluidUpdate();
                if (pos.blockY() >= head && density != original && block != null
                        && block.getFluidState().is(FluidTags.WATER)) {
                    BlockState overlying = baseline.computeSubstance(pos, original);
                    if (overlying == null || overlying.getFluidState().isEmpty()) {
                        tick = false;
                        return Blocks.AIR.defaultBlockState();
                    }
                    if (!overlying.getFluidState().is(FluidTags.WATER)) {
                        tick = baseline.shouldScheduleFluidUpdate();
                        return overlying;
                    }
                }
                return block;
            }

            // Reports the flag left by the most recent computeSubstance call on this aquifer.
            @Override
            public boolean shouldScheduleFluidUpdate() { return tick; }
        };
    }
}
