/*
 * Decides, for each 32-block grid cell, whether a shallow wetland pool fits there, and rewrites
 * hydrology samples that fall inside an accepted pool. resolve passes influenced samples through
 * unchanged, then asks decisionAt for the cell's Decision. decisionAt keeps decisions as futures
 * in a bounded, access-ordered map, so concurrent callers for one cell share a single build. build
 * checks support, raw hydrology and terrain over a 625-column footprint, then tries two depths to
 * find a head level within the cut and containment limits. The static floorFor, blendFor and
 * constrain methods turn an accepted sample into a floor height and a density adjustment.
 */
package garsavex.worldgen;

import garsavex.geo.GeographicHydrology;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Resolves shallow local wetland pools on a fixed 32-block grid. A pool is accepted
 * only when its 25×25 footprint is supported land away from the coast, is not owned
 * by raw hydrology, holds no native fluid, and is contained by native terrain.
 */
public final class LocalWetlandPoolResolver {
    /**
     * Cell index is Math.floorDiv(coordinate, 32), so x = -1 falls in cell -1 and x = 31 in cell
     * 0.
     */
    public static final int GRID = 32;
    /**
     * Columns at distance <= -3 from the pool edge are outside it and keep their raw sample; the
     * band (-3, 0] is the bank.
     */
    public static final int BANK = 3;
    public static final int SUPPORT_RING = 1;
    public static final int CACHE_LIMIT = 256;
    public static final double MAXIMUM_CUT_BLOCKS = 3.0;
    public static final double MINIMUM_COAST_DISTANCE = 64.0;
    /**
     * A radius of 12 gives a 25×25 footprint of 625 columns, which sizes the per-column arrays in
     * build and its final count check.
     */
    private static final int FOOTPRINT_RADIUS = 12;
    private static final int MAXIMUM_COLUMNS =
        (2 * FOOTPRINT_RADIUS + 1) * (2 * FOOTPRINT_RADIUS + 1);

    private final boolean enabled;
    private final long seed;
    /**
     * Read only inside build, after the center cell passes, so the terrain may be bound after
     * construction.
     */
    private final Supplier<Terrain> terrain;
    private final Support support;
    private final RawHydrology rawHydrology;

    public interface Terrain {
        /**
         * Treated as the height of the solid surface; surfaceFirstAir above it marks native fluid.
         */
        int firstAir(int x, int z);
        /** Differs from {@link #firstAir} only where native fluid lies above the solid surface. */
        default int surfaceFirstAir(int x, int z) { return firstAir(x, z); }
        boolean solidBlock(int x, int y, int z);
        double detail(int x, int z);
        /**
         * build rejects limits spanning fewer than 8 blocks.
         */
        default int minimumY() { return -64; }
        default int topYExclusive() { return 320; }
    }

    @FunctionalInterface public interface Support {
        Cell sample(int worldX, int worldZ);
    }

    @FunctionalInterface public interface RawHydrology {
        GeographicHydrology.Sample sample(int worldX, int worldZ);
    }

    public record Cell(boolean fullCoverage, boolean land, double coastDistance,
                       boolean habitatEligible, double wetStrength) {
        /**
         * Rejects non-finite coast distance and any wetStrength outside [0, 1].
         */
        public Cell {
            if (!Double.isFinite(coastDistance) || !Double.isFinite(wetStrength) || wetStrength < 0 || wetStrength > 1) {
                throw new IllegalArgumentException("Finite geographic/habitat support required");
            }
        }
        /**
         * Coast distance must be strictly greater than 64 blocks.
         */
        boolean geographicallySupported() {
            return fullCoverage && land && coastDistance > MINIMUM_COAST_DISTANCE;
        }
    }

    public record Shape(int cellX, int cellZ, int centerX, int centerZ, double outerRadius,
                        double phase2, double phase3) {
        /**
         * Positive inside the lobed outline, zero on it, negative outside; lobes lies in [0, 1],
         * so the radius runs from 4 to outerRadius, e.g. outerRadius 8 with lobes 0.5 gives radius
         * 6, so a point 2 blocks from the center scores 4.
         */
        public double distance(int x, int z) {
            double dx = (double) x - centerX, dz = (double) z - centerZ;
            double angle = StrictMath.atan2(dz, dx);
            double lobes = 0.5 + 0.25 * StrictMath.sin(2 * angle + phase2)
                + 0.25 * StrictMath.sin(3 * angle + phase3);
            double radius = 4 + (outerRadius - 4) * lobes;
            return radius - StrictMath.hypot(dx, dz);
        }
    }

    /**
     * feature, head and depth are zero when unsupported; inspectedColumns counts columns sampled
     * before the decision was reached.
     */
    public record Decision(Shape shape, boolean supported, String reason, int feature,
                           int head, int depth, int inspectedColumns) {}
    public record Stats(int cachedPatches, int inFlight, long builtPatches) {}

    /**
     * Access order means iteration starts at the least recently used cell; futures let in-flight
     * builds be found and shared.
     */
    private final LinkedHashMap<Long, CompletableFuture<Decision>> patches =
        new LinkedHashMap<>(CACHE_LIMIT, 0.75F, true);
    /**
     * True only while this thread runs build, so re-entry from terrain or support callbacks is
     * caught.
     */
    private final ThreadLocal<Boolean> building = ThreadLocal.withInitial(() -> false);
    /**
     * Incremented only under the patches lock.
     */
    private long builtPatches;

    /** Disabled instance: resolve returns raw samples unchanged. */
    private LocalWetlandPoolResolver() {
        this.enabled = false;
        this.seed = 0;
        this.terrain = null;
        this.support = null;
        this.rawHydrology = null;
    }

    public static LocalWetlandPoolResolver disabled() {
        return new LocalWetlandPoolResolver();
    }

    public LocalWetlandPoolResolver(long seed, Supplier<Terrain> terrain, Support support,
                                    RawHydrology rawHydrology) {
        this.enabled = true;
        this.seed = seed;
        this.terrain = Objects.requireNonNull(terrain);
        this.support = Objects.requireNonNull(support);
        this.rawHydrology = Objects.requireNonNull(rawHydrology);
    }

    /** Raw hydrology always keeps the columns it influences. */
    public GeographicHydrology.Sample resolve(int x, int z, GeographicHydrology.Sample raw) {
        Objects.requireNonNull(raw);
        if (!enabled) return raw;
        // Checked before any lookup so a callback running inside build cannot recurse into the
        // cache.
        if (building.get()) throw new IllegalStateException(
            "Wetland terrain/provider re-entered its own resolver; use guarded pre-Hydro terrain and raw geographic hydrology");
        // Influenced raw samples are returned before any decision is made, so pools never override
        // raw hydrology.
        if (raw.influenced()) return raw;
        Decision pool = decisionAt(x, z);
        if (!pool.supported()) return raw;
        double distance = pool.shape().distance(x, z);
        // Beyond the bank the raw sample stands; bank and interior columns get a kind-4 sample
        // carrying the pool's feature, head and depth.
        if (distance <= -BANK) return raw;
        return new GeographicHydrology.Sample(
            pool.feature(), distance, 4,
            pool.depth(), pool.head());
    }

    public Decision decisionAt(int x, int z) {
        if (!enabled) throw new IllegalStateException("Disabled legacy resolver has no pool decisions");
        if (building.get()) throw new IllegalStateException("Recursive wetland decision is forbidden");
        int gx = Math.floorDiv(x, GRID), gz = Math.floorDiv(z, GRID);
        // Valid cells are gx in [-4096, 4096) and gz in [-2048, 2048); other cells get an uncached
        // unsupported decision with zero columns inspected.
        if (gx < -4096 || gx >= 4096 ||
            gz < -2048 || gz >= 2048) {
            return unsupported(new Shape(gx, gz, x, z, 4, 0, 0),
                "outside_supported_release_domain", 0);
        }
        // gz is masked to 32 bits so a negative gz cannot set high bits, e.g. gx 1, gz -1 gives
        // 0x0000_0001_FFFF_FFFF.
        long key = ((long) gx << 32) ^ (gz & 0xFFFF_FFFFL);
        CompletableFuture<Decision> future;
        boolean owner;
        // Each pass either joins an existing future, inserts a new one and becomes its owner, or
        // waits on the oldest in-flight build and retries.
        while (true) {
            CompletableFuture<Decision> capacity = null;
            synchronized (patches) {
                future = patches.get(key);
                if (future != null) {
                    owner = false;
                    break;
                }
                // Eviction starts from the least recently used entry and removes only completed
                // futures, stopping once the map is below the limit.
                if (patches.size() >= CACHE_LIMIT) {
                    Iterator<CompletableFuture<Decision>> it = patches.values().iterator();
                    while (patches.size() >= CACHE_LIMIT && it.hasNext()) {
                        if (it.next().isDone()) it.remove();
                    }
                }
                if (patches.size() < CACHE_LIMIT) {
                    future = new CompletableFuture<>();
                    patches.put(key, future);
                    owner = true;
                    break;
                }
                // Reached only when all 256 entries are still building.
                capacity = patches.values().iterator().next(); // least recently used; every entry is still in flight
            }
            await(capacity);
        }
        // The owner builds outside the lock, so other callers block on the future rather than on
        // the map.
        if (owner) {
            building.set(true);
            try {
                Decision result = build(gx, gz);
                synchronized (patches) { builtPatches++; }
                future.complete(result);
            } catch (RuntimeException | Error failure) {
                // Waiters see the same failure; the done future stays in the map, so later lookups
                // of this cell rethrow it until it is evicted.
                future.completeExceptionally(failure);
                throw failure;
            } finally {
                building.set(false);
            }
        }
        return await(future);
    }

    /**
     * Waits at most 60 seconds, restores the interrupt flag on interruption, and rethrows the
     * cause's own RuntimeException or Error.
     */
    private static Decision await(CompletableFuture<Decision> future) {
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Wetland decision interrupted", failure);
        } catch (TimeoutException failure) {
            throw new IllegalStateException("Wetland decision exceeded 60 s; no geometry fallback is permitted", failure);
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof Error error) throw error;
            if (failure.getCause() instanceof RuntimeException runtimeFailure) throw runtimeFailure;
            throw new IllegalStateException("Wetland decision failed", failure.getCause());
        }
    }

    private Decision build(int gx, int gz) {
        // Shape centers do not depend on detail, so this detail-free shape has the same center as
        // the final one.
        Shape initial = shape(gx, gz, 0);
        Cell center = Objects.requireNonNull(support.sample(initial.centerX(), initial.centerZ()));
        if (!center.geographicallySupported() || !center.habitatEligible()) {
            return unsupported(initial, "center_not_supported", 1);
        }
        // Terrain is fetched only after the center passes, so cells rejected at the center never
        // touch terrain.
        Terrain ground = Objects.requireNonNull(terrain.get(),
            "Bind the guarded pre-Hydro terrain after surface-context initialization");
        double detail = ground.detail(initial.centerX(), initial.centerZ());
        if (!Double.isFinite(detail)) throw new IllegalStateException("Non-finite wetland terrain detail");
        Shape shape = shape(gx, gz, detail);
        int[] heights = new int[MAXIMUM_COLUMNS];
        double[] distances = new double[MAXIMUM_COLUMNS];
        int count = 0, coreCount = 0, rimCount = 0;
        int minimum = Integer.MAX_VALUE, maximum = Integer.MIN_VALUE;
        int coreMinimum = Integer.MAX_VALUE, coreMaximum = Integer.MIN_VALUE;
        int rimMinimum = Integer.MAX_VALUE;
        double sum = 0, strength = center.wetStrength();
        int bottom = ground.minimumY(), top = ground.topYExclusive();
        // The long subtraction keeps a very wide range from overflowing int.
        if (bottom >= top || (long) top - bottom < 8) {
            throw new IllegalStateException("Invalid native wetland terrain height limits");
        }
        for (int dz = -FOOTPRINT_RADIUS; dz <= FOOTPRINT_RADIUS; dz++) {
            for (int dx = -FOOTPRINT_RADIUS; dx <= FOOTPRINT_RADIUS; dx++) {
                int x = shape.centerX() + dx, z = shape.centerZ() + dz;
                Cell cell = Objects.requireNonNull(support.sample(x, z));
                count++;
                // Any failing column ends the build at once, and count records how many columns
                // were sampled.
                if (!cell.geographicallySupported()) {
                    return unsupported(shape, "modified_footprint_or_halo_near_coast_or_outside_land", count);
                }
                if (Objects.requireNonNull(rawHydrology.sample(x, z)).influenced()) {
                    return unsupported(shape, "raw_hydrology_owns_footprint_or_halo", count);
                }
                double distance = shape.distance(x, z);
                distances[count - 1] = distance;
                heights[count - 1] = Integer.MIN_VALUE;
                // Bank and interior columns must be habitat eligible, and strength becomes the
                // smallest wetStrength among them.
                if (distance > -BANK) {
                    if (!cell.habitatEligible()) return unsupported(shape,
                        "modified_footprint_not_supported_wet_habitat", count);
                    strength = Math.min(strength, cell.wetStrength());
                }
                int height = ground.firstAir(x, z), surface = ground.surfaceFirstAir(x, z);
                if (height < bottom || height > top || surface < height || surface > top) {
                    throw new IllegalStateException("Paired native solid/non-air firstAir outside declared height limits");
                }
                if (surface > height) return unsupported(shape,
                    "existing_native_fluid_in_footprint", count);
                // Columns more than 4 blocks outside the edge are still checked for support,
                // hydrology and fluid, but keep Integer.MIN_VALUE as their height marker and take
                // no part in the height statistics.
                if (distance < -(BANK + 1)) {
                    continue;
                }
                heights[count - 1] = height;
                minimum = Math.min(minimum, height); maximum = Math.max(maximum, height);
                // Core columns have distance > 0; rim columns have distance in [-4, -3].
                if (distance > 0) {
                    coreCount++; sum += height;
                    coreMinimum = Math.min(coreMinimum, height);
                    coreMaximum = Math.max(coreMaximum, height);
                }
                if (distance <= -BANK) {
                    rimCount++; rimMinimum = Math.min(rimMinimum, height);
                }
            }
        }
        if (count != MAXIMUM_COLUMNS) throw new IllegalStateException("Wetland footprint exceeded fixed 625-column contract");
        // Requires at least 8 core and 8 rim columns, and at most 3 blocks of relief across all
        // kept columns.
        if (coreCount < 8 ||
            rimCount < 8 ||
            maximum - minimum > MAXIMUM_CUT_BLOCKS) {
            return unsupported(shape, "insufficient_core_rim_or_excessive_local_relief", count);
        }
        // Value noise on a 4-cell lattice is compared with the weakest wet strength, e.g. strength
        // 0.6 and noise 0.7 rejects the cell.
        double dryBreak = coherent(gx / 4.0, gz / 4.0, 6288525102763361618L);
        if (dryBreak > strength) return unsupported(shape,
            "coherent_dry_patch_within_fractional_wet_habitat", count);

        // The head prefers the mean core height, nudged by terrain detail, within the cut and rim bounds.
        int preferred = (int) StrictMath.floor(sum / coreCount + 0.25 * StrictMath.tanh(detail));
        // The first depth is 1 or 2, and the second attempt uses the other, since 3 - 1 = 2.
        int firstDepth = unit(hash(gx, gz, 293220668488L)) < 0.5 ? 1 : 2;
        String unsupportedReason = "no_contained_head_within_localized_cut_bound";
        for (int attempt = 0; attempt < 2; attempt++) {
            int depth = attempt == 0 ? firstDepth : 3 - firstDepth;
            // lower keeps the floor (head - depth) no more than 3 blocks below the highest core
            // column; upper keeps the floor at or below the lowest core column and the head below
            // the lowest rim, e.g. core 62..64, rim 66, depth 2 gives head range 63..64.
            int lower = Math.max(bottom + depth + 1,
                coreMaximum + depth - (int) MAXIMUM_CUT_BLOCKS);
            int upper = Math.min(Math.min(top - 2, coreMinimum + depth), rimMinimum - 1);
            if (lower > upper) continue;
            int head = Math.max(lower, Math.min(upper, preferred));
            // The high bit makes feature negative, as floorFor requires; gz + 2048 fits the low 12
            // bits and gx + 4096 fits the bits above them.
            int feature = 0x8000_0000 | ((gx + 4096)
                << 12)
                | (gz + 2048);
            boolean fits = true;
            for (int index = 0; index < count; index++) {
                // Only bank and core columns are tested; rim and far columns are skipped.
                if (heights[index] == Integer.MIN_VALUE || distances[index] <= -BANK) continue;
                GeographicHydrology.Sample sample = new GeographicHydrology.Sample(
                    feature, distances[index], 4, depth, head);
                double floor = floorFor(sample);
                // Rejects a column whose terrain stands more than 3 blocks above its rounded-up
                // floor.
                if (heights[index] - StrictMath.ceil(floor) > MAXIMUM_CUT_BLOCKS) {
                    fits = false; break;
                }
                // Rejects a core column whose terrain lies below the pool floor.
                if (distances[index] > 0 && heights[index] < head - depth) {
                    fits = false; break;
                }
            }
            if (!fits) continue;
            String supportFailure = nativeSupportFailure(ground, shape, head, depth);
            if (supportFailure == null) {
                return new Decision(shape, true, "contained_shallow_pool_supported",
                    feature, head, depth, count);
            }
            unsupportedReason = supportFailure;
        }
        return unsupported(shape, unsupportedReason, count);
    }

    private static String nativeSupportFailure(Terrain ground, Shape shape, int head, int depth) {
        // The layer just under the floor must be solid in all 625 columns, and each rim column
        // must be solid from base + 1 to head - 1 so it walls the water in.
        int base = head - depth - 1;
        for (int dz = -FOOTPRINT_RADIUS; dz <= FOOTPRINT_RADIUS; dz++) {
            for (int dx = -FOOTPRINT_RADIUS; dx <= FOOTPRINT_RADIUS; dx++) {
                int x = shape.centerX() + dx, z = shape.centerZ() + dz;
                if (!ground.solidBlock(x, base, z)) {
                    return "unsupported_native_pool_base";
                }
                if (shape.distance(x, z) <= -BANK) {
                    for (int y = base + 1; y < head; y++) {
                        if (!ground.solidBlock(x, y, z)) {
                            return "open_native_pool_retaining_wall";
                        }
                    }
                }
            }
        }
        return null;
    }

    public static double floorFor(GeographicHydrology.Sample sample) {
        // Accepts only kind-4 samples with a negative feature, depth 1 or 2, a whole-number head
        // and a distance inside the bank.
        if (sample.kind() != 4 ||
            sample.feature() >= 0 || sample.depth() < 1 || sample.depth() > 2 ||
            !Double.isFinite(sample.head()) || !Double.isFinite(sample.distance()) ||
            sample.head() != StrictMath.rint(sample.head()) ||
            sample.distance() <= -BANK) {
            throw new IllegalArgumentException("Actual local wetland sample required");
        }
        // With head 63 and depth 1 the floor is 61.5.
        double floor = sample.head() - sample.depth() - 0.5;
        if (sample.water()) return floor;
        // Smoothstep over the bank raises the floor toward head + 1.5, e.g. distance -1.5 gives t
        // = 0.5 and floor 61.5 + 3 × 0.5 = 63.
        double t = Math.min(1, -sample.distance() / BANK);
        t = t * t * (3 - 2 * t);
        return floor + (sample.head() + 1.5 - floor) * t;
    }

    public static double blendFor(GeographicHydrology.Sample sample) {
        if (sample.kind() != 4 || !Double.isFinite(sample.distance())) {
            throw new IllegalArgumentException("Finite wetland sample required");
        }
        // Smoothstep from 0 at distance -3 to 1 at distance 0 and inside; distance -1.5 gives 0.5.
        double t = Math.max(0, Math.min(1, (sample.distance() + BANK)
            / BANK));
        return t * t * (3 - 2 * t);
    }

    /** Above the pool floor, eases the density toward the floor envelope, weighted by the bank blend. */
    public static double constrain(int y, double original, GeographicHydrology.Sample sample) {
        double floor = floorFor(sample);
        double blend = blendFor(sample);
        if (y < StrictMath.ceil(floor) || blend <= 0) return original;
        double envelope = (floor - y) * 0.12;
        if (original <= envelope) return original;
        return blend >= 1 ? envelope : original + (envelope - original) * blend;
    }

    private Shape shape(int gx, int gz, double detail) {
        long h = hash(gx, gz, 24564551400771404L);
        // unit × 7 truncates to 0..6, so each center is jittered by -3..+3 from the cell middle;
        // toIntExact throws if the result overflows int.
        int cx = Math.toIntExact(gx * (long) GRID + GRID / 2
            + (int) (unit(h) * 7.0) - 3);
        int cz = Math.toIntExact(gz * (long) GRID + GRID / 2
            + (int) (unit(mix(h)) * 7.0) - 3);
        // outerRadius runs from 4 to 8 by coherent noise; only phase2 depends on terrain detail.
        return new Shape(gx, gz, cx, cz,
            4 + 4 * coherent(gx / 4.0, gz / 4.0, 90440272008531L),
            2 * Math.PI * unit(mix(h + 1)) + 0.25 * StrictMath.tanh(detail), 2 * Math.PI * unit(mix(h + 2)));
    }

    private static Decision unsupported(Shape shape, String reason, int count) {
        return new Decision(shape, false, reason, 0, 0, 0, count);
    }

    private long hash(int x, int z, long salt) {
        // The salt separates independent streams, such as jitter, depth and noise, for the same
        // cell and seed.
        return mix(seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L ^ salt);
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the result.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    private static double unit(long value) {
        // Scales the top 53 bits into [0, 1).
        return (value >>> 11) * 1.1102230246251565E-16;
    }

    /**
     * Value noise: hashed lattice corners are blended with smoothstep weights, so the result stays
     * in [0, 1) and varies smoothly across cells.
     */
    private double coherent(double x, double z, long salt) {
        int ix = (int) StrictMath.floor(x), iz = (int) StrictMath.floor(z);
        double fx = x - ix, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx); fz = fz * fz * (3 - 2 * fz);
        double a = unit(hash(ix, iz, salt)) * (1 - fx) + unit(hash(ix + 1, iz, salt)) * fx;
        double b = unit(hash(ix, iz + 1, salt)) * (1 - fx) + unit(hash(ix + 1, iz + 1, salt)) * fx;
        return a * (1 - fz) + b * fz;
    }

    public Stats stats() {
        // Counts are read under the lock, so size, in-flight count and builtPatches come from one
        // consistent snapshot.
        synchronized (patches) {
            return new Stats(patches.size(),
                (int) patches.values().stream().filter(f -> !f.isDone()).count(), builtPatches);
        }
    }
}
