/*
 * Estimates, per column, the surface height of a reference density that contains no surface-cave
 * density, and uses it to decide how strongly caves may carve at a position. Heights are found by
 * scanning and bisecting the reference on a 4-block grid, clipped by hydrology guidance floors,
 * cached per thread and in a shared byte-budget cache, and blended bilinearly between grid points.
 * For each column, clipped heights at 21 nearby offsets give a cover distance from a position to
 * the surface. caveWeight turns that distance into a weight from 0 near the surface to 1 deep
 * down, raised inside sparse seeded entrance discs. When the ocean and freshwater settings match,
 * exteriorDensityUnused reports positions in the ocean exterior above its minimum Y.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.ByteBudgetCache;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Objects;
import java.util.concurrent.CompletionException;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Bounded guarded-free surface context and entrance permit for surface-cave terrain. */
public final class SurfaceCaveContext
{
    /**
     * Height points are computed every 4 blocks and blended in between.
     */
    static final int GRID = 4;
    /**
     * Per-thread LRU bounds; once a map grows past its limit, its oldest entry is dropped.
     */
    static final int HEIGHT_CACHE_LIMIT = 4096;
    static final int EXPOSURE_CACHE_LIMIT = 2048;
    /**
     * Subtracted from cover distances, which makes positions look closer to the surface and lowers
     * their cave weight.
     */
    static final double CONSERVATIVE_MARGIN = 3.0;
    /**
     * Origin first, then rings at 8 and 16 blocks on axes and diagonals, then 24 blocks on axes,
     * 21 offsets in all. Index 0 must stay the origin, because exposure reads water proximity only
     * there.
     */
    private static final int[][] OFFSETS = {{0,0},{8,0},{-8,0},{0,8},{0,-8},{8,8},{8,-8},{-8,8},{-8,-8},
        {16,0},{-16,0},{0,16},{0,-16},{16,16},{16,-16},{-16,16},{-16,-16},{24,0},{-24,0},{0,24},{0,-24}};

    /**
     * floor caps the surface height, with positive infinity meaning no cap; waterProximity must
     * lie in 0..1.
     */
    record Guidance(double floor, double waterProximity) {}
    @FunctionalInterface interface Guide { Guidance at(int x, int z); }

    /**
     * raw is the reference surface height; clipped is that height capped by the guidance floor.
     */
    private record Height(double raw, double clipped, double waterProximity) {}
    /**
     * heights follow the order of OFFSETS.
     */
    private record Exposure(double[] heights, double minimumHeight, double waterProximity) {}
    private record Exterior(EarthOceanConstraint ocean, int minimumY) {}

    /**
     * Linked maps keep LRU order: hits move to the end, and overflow evicts the first entry.
     */
    private static final class Local
    {
        final Long2ObjectLinkedOpenHashMap<Height> heights =
            new Long2ObjectLinkedOpenHashMap<>(256);
        final Long2ObjectLinkedOpenHashMap<Exposure> exposures =
            new Long2ObjectLinkedOpenHashMap<>(256);
    }

    private final DensityFunction reference;
    private final Guide guide;
    /**
     * top is exclusive: the highest sample is taken at top - 1, and a positive value there yields
     * top.
     */
    private final int bottom, top;
    private final long seed;
    private final Exterior exterior;
    private final ThreadLocal<Local> local = ThreadLocal.withInitial(Local::new);
    private static final long SHARED_HEIGHT_ESTIMATED_BYTES = 128L;
    /**
     * Shared by all threads under a 512 KiB budget, with each entry counted as 128 bytes.
     */
    private final ByteBudgetCache<Long, Height> sharedHeights = new ByteBudgetCache<>(512L << 10, 64,
        height -> SHARED_HEIGHT_ESTIMATED_BYTES);
    /**
     * Set while this thread runs a shared-height loader, so a nested point call that misses
     * locally fails instead of recursing.
     */
    private final ThreadLocal<Boolean> buildingSharedHeight = ThreadLocal.withInitial(() -> false);

    public SurfaceCaveContext(NoiseGeneratorSettings settings,
                              HolderGetter<NormalNoise.NoiseParameters> noises, long seed,
                              EarthSurfaceCaveDensity source, EarthHydrologyDensity hydrology)
    {
        this(seed, settings.noiseSettings().minY(),
            settings.noiseSettings().minY() + settings.noiseSettings().height(),
            reference(settings, noises, seed, source), approvedGuidance(hydrology.legacyGuidance()),
            exterior(settings, hydrology));
    }

    /**
     * Without an exterior, exteriorDensityUnused always answers false.
     */
    SurfaceCaveContext(long seed, int bottom, int top, DensityFunction reference, Guide guide)
    {
        this(seed, bottom, top, reference, guide, null);
    }

    private SurfaceCaveContext(long seed, int bottom, int top,
                               DensityFunction reference, Guide guide, Exterior exterior)
    {
        // The downward scan in zeroHeight needs a nonempty range of at most 4096 blocks.
        if (top <= bottom || top - bottom > 4096) throw new IllegalArgumentException("Bounded reference height required");
        // A reference that itself contains surface-cave density would call back into this context.
        if (EarthSurfaceCaveDensity.find(reference) != null)
            throw new IllegalArgumentException("Surface-cave reference re-enters guarded graph");
        this.seed = seed; this.bottom = bottom; this.top = top;
        this.reference = Objects.requireNonNull(reference); this.guide = Objects.requireNonNull(guide);
        this.exterior = exterior;
    }

    /**
     * Returns null, turning the exterior shortcut off, unless all of these hold: aquifers are on,
     * the final density is hydrology density over an ocean constraint with a nonzero exterior
     * policy, and that constraint's input holds surface-cave density. Once those hold, a
     * mismatched dataset, scale or sea level is an error rather than a silent fallback.
     */
    private static Exterior exterior(NoiseGeneratorSettings settings, EarthHydrologyDensity hydrology)
    {
        if (!settings.aquifersEnabled()
            || !(EarthHydrologyDensity.unwrap(settings.noiseRouter().finalDensity())
                instanceof EarthHydrologyDensity configured)) return null;
        DensityFunction input = EarthHydrologyDensity.unwrap(hydrology.input());
        if (!(input instanceof EarthOceanConstraint ocean)
            || ocean.exteriorPolicy() == 0
            || EarthSurfaceCaveDensity.find(ocean.input()) == null)
            return null;

        GarsaVexConfig freshwater = hydrology.config();
        GarsaVexConfig marine = ocean.config();
        if (!configured.config().equals(freshwater)
            || !freshwater.datasetId().equals(marine.datasetId())
            || freshwater.scale() != marine.scale()
            || freshwater.seaLevel() != marine.seaLevel()
            || settings.seaLevel() != marine.seaLevel())
        {
            throw new IllegalStateException("Surface-cave exterior shortcut requires matching bound OceanV3/freshwater dataset, scale and sea level");
        }
        return new Exterior(ocean, ocean.exteriorWaterMinY());
    }

    /**
     * True only for positions at or above the ocean's exterior minimum Y, in columns that the
     * ocean constraint marks as exterior.
     */
    boolean exteriorDensityUnused(DensityFunction.FunctionContext pos)
    {
        return exterior != null && pos.blockY() >= exterior.minimumY &&
            exterior.ocean.exterior(pos.blockX(), pos.blockZ());
    }

    /**
     * Copies the settings with only the final density swapped for the marker's reference, then
     * builds a RandomState from the same noises and seed.
     */
    private static DensityFunction reference(NoiseGeneratorSettings original,
                                             HolderGetter<NormalNoise.NoiseParameters> noises,
                                             long seed, EarthSurfaceCaveDensity marker)
    {
        NoiseRouter router = HydrologyTerrainContext.routerWithFinal(original.noiseRouter(), marker.reference());
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(original.noiseSettings(),
            original.defaultBlock(), original.defaultFluid(), router, original.surfaceRule(),
            original.spawnTarget(), original.seaLevel(), original.disableMobGeneration(),
            original.aquifersEnabled(), original.oreVeinsEnabled(), original.useLegacyRandomSource());
        return RandomState.create(settings, noises, seed).router().finalDensity();
    }

    /**
     * Water proximity is the larger of a coast term and a river term. smooth((12 - coast
     * distance)/12) is 1 at the coast and 0 from 12 blocks inland. smooth((distance + 12)/12) is 1
     * at distance 0 or more and 0 at -12 or less. A floor is set only for influenced columns with
     * distance above -24 whose prepared column has positive blend.
     */
    private static Guide approvedGuidance(EarthHydrologyDensity hydro)
    {
        GarsaVexConfig config = hydro.config();
        EarthGeoData land = EarthGeoData.require(config);
        return (x, z) ->
        {
            double near = 0.0;
            if (land.contains(x, z)) near = smooth((12.0 - land.signedCoastDistanceAtCell(x, z)) / 12.0);
            GeographicHydrology.Sample field = hydro.field(x, z);
            double floor = Double.POSITIVE_INFINITY;
            if (field.influenced())
            {
                near = Math.max(near, smooth((field.distance() + 12.0) / 12.0));
                if (field.distance() > -24.0)
                {
                    EarthHydrologyDensity.Column column = hydro.prepareColumn(x, z, field);
                    if (column.blend() > 0.0) floor = column.floor();
                }
            }
            return new Guidance(floor, near);
        };
    }

    /**
     * x fills the high 32 bits and masked z the low 32, so the XOR never mixes the two.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFF_FFFFL); }

    /**
     * Reads the thread's own cache first, then the shared cache, and computes on a miss; the
     * result is then also stored locally. A loader failure wrapped in CompletionException reaches
     * the caller as its original RuntimeException or Error.
     */
    private Height point(int gridX, int gridZ)
    {
        Long2ObjectLinkedOpenHashMap<Height> cache = local.get().heights;
        long key = key(gridX, gridZ);
        Height found = cache.getAndMoveToLast(key);
        if (found != null) return found;
        if (buildingSharedHeight.get()) throw new IllegalStateException("Recursive shared surface-height computation");
        Height value;
        try
        {
            value = sharedHeights.get(key, () ->
            {
                buildingSharedHeight.set(true);
                try
                {
                    // Overflow throws rather than wrapping to a wrong column.
                    int x = Math.multiplyExact(gridX, GRID), z = Math.multiplyExact(gridZ, GRID);
                    double raw = zeroHeight(x, z);
                    Guidance guidance = guide.at(x, z);
                    // A floor of positive infinity is allowed and leaves raw unclipped; NaN or
                    // negative infinity would corrupt the min.
                    if (!Double.isFinite(guidance.waterProximity()) || guidance.waterProximity() < 0.0
                        || guidance.waterProximity() > 1.0 || Double.isNaN(guidance.floor())
                        || guidance.floor() == Double.NEGATIVE_INFINITY)
                        throw new IllegalStateException("Invalid pure surface-cave guidance");
                    return new Height(raw, Math.min(raw, guidance.floor()), guidance.waterProximity());
                }
                finally { buildingSharedHeight.remove(); }
            });
        }
        catch (CompletionException failure)
        {
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Shared surface-height computation failed", failure.getCause());
        }
        cache.putAndMoveToLast(key, value);
        if (cache.size() > HEIGHT_CACHE_LIMIT) cache.removeFirst();
        return value;
    }

    /**
     * Finds where the reference density, sampled downward from the top, first turns positive. A
     * positive sample at the top gives top. Otherwise the scan steps down 16 blocks at a time,
     * clamped at bottom, until a positive sample appears; up to 8 halvings then narrow the
     * crossing between a positive lo and a nonpositive hi. A 16-block step shrinks to one block
     * after 4 halvings and ends at lo plus 0.5. If nothing down to bottom is positive, the result
     * is bottom.
     */
    private double zeroHeight(int x, int z)
    {
        int upper = top - 1;
        double high = sample(x, upper, z);
        if (high > 0.0) return top;
        // The update moves upper to the previous lower before stepping down, so consecutive
        // intervals share an edge.
        for (int lower = upper - 16;; upper = lower, lower -= 16)
        {
            lower = Math.max(bottom, lower);
            double low = sample(x, lower, z);
            if (low > 0.0)
            {
                double lo = lower, hi = upper;
                for (int i = 0; i < 8; i++)
                {
                    int mid = (int) Math.floor((lo + hi) / 2.0);
                    // Stops once the interval is one block wide, since mid can no longer land
                    // strictly inside it.
                    if (mid <= lo || mid >= hi) break;
                    if (sample(x, mid, z) > 0.0) lo = mid; else hi = mid;
                }
                return (lo + hi) * 0.5;
            }
            if (lower == bottom) return bottom;
        }
    }

    private double sample(int x, int y, int z)
    {
        double value = reference.compute(new DensityFunction.SinglePointContext(x, y, z));
        if (!Double.isFinite(value)) throw new IllegalStateException("Nonfinite cave-free surface reference");
        return value;
    }

    /**
     * Blends the four grid points around the column; fx and fz move in quarter steps.
     */
    private Height interpolated(int x, int z)
    {
        int gx = Math.floorDiv(x, GRID), gz = Math.floorDiv(z, GRID);
        double fx = Math.floorMod(x, GRID) / (double) GRID, fz = Math.floorMod(z, GRID) / (double) GRID;
        Height a = point(gx,gz), b = point(gx+1,gz), c = point(gx,gz+1), d = point(gx+1,gz+1);
        return new Height(bilinear(a.raw,b.raw,c.raw,d.raw,fx,fz),
            bilinear(a.clipped,b.clipped,c.clipped,d.clipped,fx,fz),
            bilinear(a.waterProximity,b.waterProximity,c.waterProximity,d.waterProximity,fx,fz));
    }

    /**
     * a is the corner at (0,0), b at (1,0), c at (0,1) and d at (1,1).
     */
    private static double bilinear(double a,double b,double c,double d,double x,double z)
    {
        return a + (b-a)*x + ((c+(d-c)*x)-(a+(b-a)*x))*z;
    }

    public double referenceEstimate(int x, int z) { return interpolated(x,z).raw; }
    public double estimate(int x, int z) { return interpolated(x,z).clipped; }

    /**
     * Per thread and column, records the clipped height at every offset, their minimum, and the
     * water proximity of the column itself.
     */
    private Exposure exposure(int x, int z)
    {
        Long2ObjectLinkedOpenHashMap<Exposure> cache = local.get().exposures;
        long key = key(x,z);
        Exposure found = cache.getAndMoveToLast(key);
        if (found != null) return found;
        double[] heights = new double[OFFSETS.length];
        double near = 0.0, minimum = Double.POSITIVE_INFINITY;
        for (int i = 0; i < OFFSETS.length; i++)
        {
            Height h = interpolated(x+OFFSETS[i][0],z+OFFSETS[i][1]);
            heights[i] = h.clipped;
            minimum = Math.min(minimum, h.clipped);
            if (i == 0) near = h.waterProximity;
        }
        Exposure value = new Exposure(heights, minimum, near);
        cache.putAndMoveToLast(key,value);
        if (cache.size() > EXPOSURE_CACHE_LIMIT) cache.removeFirst();
        return value;
    }

    public double cover(int x, int y, int z) { return cover(exposure(x,z), y); }

    /**
     * Distance from y to the nearest sampled surface point. For each offset, the surface's rise
     * above y (0 if at or below y) and the horizontal offset form a 3D distance. For example, a
     * surface 10 above y at the column, but at or below y 8 blocks away, gives 8, minus the margin
     * 5.
     */
    private static double cover(Exposure e, int y)
    {
        double bestSquared = Double.POSITIVE_INFINITY;
        for (int i = 0; i < OFFSETS.length; i++)
        {
            double dy = Math.max(0.0, e.heights[i] - y);
            double dx = OFFSETS[i][0], dz = OFFSETS[i][1];
            bestSquared = Math.min(bestSquared, dx * dx + dy * dy + dz * dz);
        }
        return Math.max(0.0, StrictMath.sqrt(bestSquared) - CONSERVATIVE_MARGIN);
    }

    /**
     * The shallow and deep thresholds widen near water, from 8 and 24 up to 12 and 32. Below the
     * lowest sampled surface by margin plus deep, every offset is already that far away, so 1 is
     * returned without running the cover loop. Otherwise the weight rises smoothly from 0 at
     * shallow cover to 1 at deep cover, for example 0.5 at cover 16 away from water. An entrance
     * disc, damped to 35% at full water proximity, can raise it further.
     */
    public double caveWeight(DensityFunction.FunctionContext pos)
    {
        Exposure e = exposure(pos.blockX(), pos.blockZ());
        double shallow = 8.0 + 4.0 * e.waterProximity;
        double deep = 24.0 + 8.0 * e.waterProximity;
        if (pos.blockY() <= e.minimumHeight - CONSERVATIVE_MARGIN - deep) return 1.0;
        double depth = cover(e, pos.blockY());
        if (depth >= deep) return 1.0;
        double ordinary = smooth((depth - shallow) / (deep - shallow));
        double port = entrance(pos.blockX(), pos.blockZ()) * (1.0 - 0.65 * e.waterProximity);
        return Math.max(ordinary, port);
    }

    /**
     * Splits the plane into 64-block cells. One cell in four, chosen by the low two hash bits,
     * holds an entrance disc centred 17 to 48 blocks into the cell. The disc's radius wobbles
     * between 1.9 and 2.7 in three lobes at a hashed phase. The result is 1 from one block inside
     * the edge inward and 0 outside the edge.
     */
    double entrance(int x, int z)
    {
        int gx = Math.floorDiv(x,64), gz = Math.floorDiv(z,64);
        long h = mix(seed ^ gx * -7046029254386353131L ^ gz * -4417276706812531889L);
        if ((h & 3L) != 0L) return 0.0;
        double cx = gx*64 + 17 + (h >>> 2 & 31), cz = gz*64 + 17 + (h >>> 7 & 31);
        double dx = x-cx, dz = z-cz, angle = StrictMath.atan2(dz,dx);
        double radius = 2.3 + 0.4 * StrictMath.sin(3.0*angle + (h>>>12 & 255)*0.024543692606170259);
        return smooth(radius - StrictMath.sqrt(dx*dx+dz*dz));
    }

    /**
     * Shift-xor-multiply rounds that spread the seed and cell coordinates across all 64 bits.
     */
    private static long mix(long value)
    {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Clamped cubic ease: 0 below 0, 1 above 1, and 0.5 at 0.5.
     */
    static double smooth(double value)
    {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t*t*(3.0-2.0*t);
    }

    /**
     * Report the sizes of the calling thread's caches only.
     */
    int cachedHeightPoints() { return local.get().heights.size(); }
    int cachedExposureColumns() { return local.get().exposures.size(); }
}
