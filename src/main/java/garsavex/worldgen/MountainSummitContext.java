/*
 * Computes, for any block, how much a mountain column near a detected summit should be pared down
 * below its surface. shoulder maps the block to a 16-block cell, fetches or builds that cell's 5x5
 * grid of surface heights and reductions, and interpolates both bilinearly. Building a cell scans
 * a 15x15 grid of four-block samples for summits and drops any outranked by a stronger summit
 * within 18 blocks. It then keeps, at each grid point, the largest reduction over the survivors.
 * Surface heights and peak results are memoised per thread in bounded least-recently-used maps,
 * while finished cells go into an instance-wide cache.
 */
package garsavex.worldgen;

import garsavex.geo.ByteBudgetCache;
import garsavex.util.MathUtils;

import it.unimi.dsi.fastutil.longs.Long2DoubleLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Finds local summits on a four-block grid and derives, per 16-block cell,
 * a smoothly interpolated shoulder reduction around them.
 */
public final class MountainSummitContext {
    private static final int STEP = 4;
    private static final int CELL_WIDTH = 16;
    /**
     * Radius of a peak's influence in reduction: 16 + 2·4 = 24 blocks; at or beyond it the
     * reduction is zero.
     */
    private static final int SUPPORT = CELL_WIDTH + 2 * STEP;
    /**
     * Radius of the disc searched in suppressed; with four-block offsets it reaches (16, 8),
     * distance² 320, but not (16, 12), distance² 400.
     */
    private static final int SUPPRESSION = 18;
    private static final int SEARCH_WIDTH = CELL_WIDTH - 1;
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * Sentinel for no summit, checked by identity before any peak is used.
     */
    private static final Peak NO_PEAK = new Peak(0, 0, 0.0, 0.0, 0.0);

    /**
     * weight is the summit score from identifyPeak and prominence is its farDrop, the drop to the
     * median of the 16-block ring.
     */
    private record Peak(int x, int z, double elevation, double weight, double prominence) {}
    /**
     * Both arrays are 5x5 row-major grids (index iz*5+ix) at four-block spacing, including the
     * edge shared with the next cell.
     */
    private record CrownCell(int x, int z, double[] elevations, double[] reductions) {}

    /**
     * Per-thread scratch state, so the LRU maps, the ring buffer and the last-cell shortcut are
     * not shared between threads.
     */
    private static final class Local {
        final Long2DoubleLinkedOpenHashMap heights = new Long2DoubleLinkedOpenHashMap(512);
        final Long2ObjectLinkedOpenHashMap<Peak> peaks = new Long2ObjectLinkedOpenHashMap<>(256);
        final double[] ring = new double[8];
        CrownCell previous;

        Local() { heights.defaultReturnValue(Double.NaN); }
    }

    private final EarthMountainDensity reference;
    private final ThreadLocal<Local> local = ThreadLocal.withInitial(Local::new);
    /**
     * Cells are shared across threads through this cache; its size function charges a flat 576 for
     * every key against a budget of 12·24·1024 = 294,912.
     */
    private final ByteBudgetCache<Long, CrownCell> cells = new ByteBudgetCache<>(12 * 24L * 1024L, 12, key -> 576L);
    private final double amplitude;
    private final int seaLevel;

    public MountainSummitContext(EarthMountainDensity reference) {
        this.reference = Objects.requireNonNull(reference);
        this.seaLevel = reference.config().seaLevel();
        // Amplitude shrinks at coarser scales: scale 217 gives 1.25 before the cap, so 3.5; scale
        // 543 gives sqrt(0.40)·1.25 ≈ 0.79, so about 2.77.
        this.amplitude = 3.5 * Math.min(1.0, StrictMath.sqrt(217.0 / reference.config().scale()) * 1.25);
    }

    double shoulder(int x, int y, int z) {
        // Blocks more than 8 below sea level are never reduced and skip the cell lookup.
        if (y < seaLevel - 8) return 0.0;
        int cellX = Math.floorDiv(x, CELL_WIDTH);
        int cellZ = Math.floorDiv(z, CELL_WIDTH);
        Local value = local.get();
        // The last cell this thread used is checked first, so repeated queries within one cell
        // skip the shared cache.
        CrownCell cell = value.previous;
        if (cell == null || cell.x != cellX || cell.z != cellZ) {
            long key = key(cellX, cellZ);
            cell = cells.get(key, () -> build(cellX, cellZ, value));
            value.previous = cell;
        }
        // Grid coordinates run 0 to 3.75; an x offset of 6 gives gx 1.5, halfway between grid
        // columns 1 and 2.
        double gx = (x - cellX * CELL_WIDTH) / (double) STEP;
        double gz = (z - cellZ * CELL_WIDTH) / (double) STEP;
        double reduction = interpolate(cell.reductions, gx, gz);
        // Cells built without peaks have all reductions zero and elevations left at zero, so they
        // always return here.
        if (reduction == 0.0) return 0.0;
        double height = interpolate(cell.elevations, gx, gz);
        // The argument is 0 at 22 blocks below the interpolated surface and 1 at 10 below, phasing
        // the reduction in toward the surface.
        return reduction * MathUtils.smoothstep((y - height + 22.0) / 12.0);
    }

    private CrownCell build(int cellX, int cellZ, Local value) {
        int x0 = cellX * CELL_WIDTH;
        int z0 = cellZ * CELL_WIDTH;
        Peak[] peaks = new Peak[25 * 9];
        int peakCount = 0;
        // Scans z0−20 to z0+36 in steps of four, 15 rows by 15 columns, filling at most the 225
        // slots. Peaks sit on multiples of four, so one at z0−24 or z0+40 would be at least 24
        // blocks from every grid point here and contribute nothing.
        for (int z = z0 - STEP * 6 + STEP; z < z0 + CELL_WIDTH + STEP * 6; z += STEP)
            for (int x = x0 - STEP * 6 + STEP; x < x0 + CELL_WIDTH + STEP * 6; x += STEP) {
                Peak peak = peak(x, z, value);
                // suppressed may evaluate peaks outside this scan, relying on the per-thread peak
                // cache.
                if (peak != NO_PEAK && !suppressed(peak, value)) peaks[peakCount++] = peak;
            }
        double[] elevations = new double[25];
        double[] reductions = new double[25];
        // With no peaks every reduction is zero, so heights are not sampled.
        if (peakCount == 0) return new CrownCell(cellX, cellZ, elevations, reductions);
        for (int iz = 0; iz <= 4; iz++) {
            int z = z0 + iz * STEP;
            for (int ix = 0; ix <= 4; ix++) {
                int x = x0 + ix * STEP;
                int index = iz * 5 + ix;
                double height = height(x, z, value);
                elevations[index] = height;
                for (int i = 0; i < peakCount; i++)
                    reductions[index] = Math.max(reductions[index], reduction(x, z, height, peaks[i]));
            }
        }
        return new CrownCell(cellX, cellZ, elevations, reductions);
    }

    private Peak peak(int x, int z, Local value) {
        long key = key(x, z);
        // LRU memo by grid position: a hit moves to the newest end, past 4096 entries the oldest
        // is evicted, and NO_PEAK results are cached too.
        Peak existing = value.peaks.getAndMoveToLast(key);
        if (existing != null) return existing;
        Peak result = identifyPeak(x, z, value);
        value.peaks.putAndMoveToLast(key, result);
        if (value.peaks.size() > 4096) value.peaks.removeFirst();
        return result;
    }

    private Peak identifyPeak(int x, int z, Local value) {
        double height = height(x, z, value);
        // A candidate must stand at least 17 blocks above sea level and be no more than 0.12 below
        // any of its eight neighbours four blocks away.
        if (height < seaLevel + 17) return NO_PEAK;
        double innerMaximum = maximum(x, z, 4, value);
        if (innerMaximum > height + 0.12) return NO_PEAK;
        double[] ring = value.ring;
        double midMaximum = sampleRing(x, z, 8, value, ring);
        // Samples eight blocks away may exceed the centre by at most 0.35; any such excess then
        // lowers the weight through upwardPenalty.
        if (midMaximum > height + 0.35) return NO_PEAK;
        // median sorts the shared ring in place, so nearDrop must be taken before the next
        // sampleRing overwrites it.
        double nearDrop = height - median(ring);
        sampleRing(x, z, 16, value, ring);
        double farDrop = height - median(ring);
        double upwardPenalty = Math.max(0.0, midMaximum - height);
        // The first argument reaches 0 at an upward excess of 0.35, the second is 1 at a near drop
        // of 0.65 and 0 at 2.25, and the third runs from 0 at a far drop of 0.5 to 1 at 2.0.
        double summitWeight = MathUtils.smoothstep((0.35 - upwardPenalty) / 0.35)
                * MathUtils.smoothstep((2.25 - nearDrop) / 1.6)
                * MathUtils.smoothstep((farDrop - 0.5) / 1.5);
        return summitWeight > 0.05 ? new Peak(x, z, height, summitWeight, farDrop) : NO_PEAK;
    }

    private boolean suppressed(Peak peak, Local value) {
        // Checks grid offsets up to 16 blocks each way, keeping those within 18 blocks; the first
        // higher-ranked neighbour suppresses the peak.
        for (int dz = -STEP * 4; dz <= STEP * 4; dz += STEP)
            for (int dx = -STEP * 4; dx <= STEP * 4; dx += STEP) {
                int distance = dx * dx + dz * dz;
                if (distance == 0 || distance > SUPPRESSION * SUPPRESSION) continue;
                Peak stronger = peak(peak.x + dx, peak.z + dz, value);
                if (stronger != NO_PEAK && higherRank(stronger, peak)) return true;
            }
        return false;
    }

    private static boolean higherRank(Peak first, Peak second) {
        // Elevations compare in quarter-block layers: 120.1 and 120.12 both round to 480 and fall
        // through to weight, while 120.2 rounds to 481. Ties end on smaller x, then smaller z, so
        // of two distinct peaks exactly one ranks higher.
        long firstLayer = Math.round(first.elevation * 4.0);
        long secondLayer = Math.round(second.elevation * 4.0);
        if (firstLayer != secondLayer) return firstLayer > secondLayer;
        if (first.weight != second.weight) return first.weight > second.weight;
        if (first.prominence != second.prominence) return first.prominence > second.prominence;
        return first.x < second.x || first.x == second.x && first.z < second.z;
    }

    private double reduction(int x, int z, double height, Peak peak) {
        int dx = x - peak.x;
        int dz = z - peak.z;
        int distanceSquared = dx * dx + dz * dz;
        if (distanceSquared == 0 || distanceSquared >= SUPPORT * SUPPORT) return 0.0;
        double distance = StrictMath.sqrt(distanceSquared);
        // The argument is 1 at 14 blocks and 0 at 24, fading the effect toward the edge of the
        // support.
        double terrainFactor = MathUtils.smoothstep((24.0 - distance) / 10.0);
        // flank is an idealised surface descending by up to amplitude over the first 14 blocks;
        // the reduction is how far the real height stands above it, capped at amplitude.
        double flank = peak.elevation - amplitude * MathUtils.smoothstep(distance / 14.0);
        // A column above the summit loses its reduction as it rises; the argument reaches 0 at 0.7
        // above the peak elevation.
        double overdraw = height > peak.elevation
                ? MathUtils.smoothstep((peak.elevation + 0.7 - height) / 0.7)
                : 1.0;
        return peak.weight * terrainFactor * overdraw * MathUtils.clamp(height - flank, 0.0, amplitude);
    }

    private double maximum(int x, int z, int distance, Local local) {
        double result = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < DX.length; i++) result = Math.max(result, height(x + DX[i] * distance, z + DZ[i] * distance, local));
        return result;
    }

    private double sampleRing(int x, int z, int distance, Local local, double[] values) {
        double result = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < DX.length; i++) {
            values[i] = height(x + DX[i] * distance, z + DZ[i] * distance, local);
            result = Math.max(result, values[i]);
        }
        return result;
    }

    private static double median(double[] values) {
        Arrays.sort(values);
        // With eight values the median is the mean of the fourth and fifth after sorting.
        return (values[3] + values[4]) * 0.5;
    }

    private double height(int x, int z, Local local) {
        long key = key(x, z);
        double cached = local.heights.getAndMoveToLast(key);
        if (!Double.isNaN(cached)) return cached;
        // Two-pass surface estimate at 10 blocks per density unit: sea level 63 and 4.2 guess 105,
        // and resampling at y 105 with −0.3 yields 102.
        double firstPoint = reference.unshapedSample(new DensityFunction.SinglePointContext(x, seaLevel, z));
        double firstY = seaLevel + 10.0 * firstPoint;
        int sampleY = (int) Math.round(firstY);
        double refinement = reference.unshapedSample(new DensityFunction.SinglePointContext(x, sampleY, z));
        double value = sampleY + 10.0 * refinement;
        // NaN marks a missing entry in the height map, so non-finite results must not be stored.
        if (!Double.isFinite(value)) throw new IllegalStateException("Invalid seeded mountain height");
        local.heights.putAndMoveToLast(key, value);
        if (local.heights.size() > 8192) local.heights.removeFirstDouble();
        return value;
    }

    private static double interpolate(double[] values, double x, double z) {
        // Indices are capped at 3 so a coordinate of exactly 4 uses the last square with fraction
        // 1; shoulder itself stays at or below 3.75.
        int ix = Math.min(3, (int) x);
        int iz = Math.min(3, (int) z);
        int i = iz * 5 + ix;
        double near = interpolateAxis(x - ix, values[i], values[i + 1]);
        double far = interpolateAxis(x - ix, values[i + 5], values[i + 6]);
        return interpolateAxis(z - iz, near, far);
    }

    private static double interpolateAxis(double fraction, double first, double second) {
        if (fraction == 0.0) return first;
        if (fraction == 1.0) return second;
        return MathUtils.lerp(fraction, first, second);
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z into the low; masking stops a negative z
        // sign-extending over x, e.g. key(−1, 2) is 0xFFFFFFFF00000002.
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
