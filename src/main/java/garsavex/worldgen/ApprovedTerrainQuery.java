/*
 * Answers per-column surface heights and per-block solidity for one world seed by running the
 * game's noise-chunk interpolation over 16x16 block cells, and caches the results. Column queries
 * go through heightCell, which does a top-down scan that stops early. Block queries go through
 * cell, which samples the full solid grid. In both, the first thread to ask for a cell key becomes
 * its owner: it registers a future under a lock, samples outside the lock, then publishes into an
 * access-ordered cache of up to 128 cells, while other threads wait on that future. Both paths
 * first call runtime(), which builds the seeded generator state once and checks that the seeded
 * ocean input and cave guard survived seeding. Each public call carries a 60-second deadline, and
 * a thread-local flag rejects re-entry from inside sampling.
 */
package garsavex.worldgen;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.minecraft.core.HolderGetter;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Terrain height and solidity query using the approved seeded density and vanilla sampler interpolation. */
public final class ApprovedTerrainQuery {
    /** Width in blocks of one cached sampling cell. */
    private static final int CELL_WIDTH = 16;
    /**
     * Maximum cells kept in each cache; once exceeded, the least recently accessed entry is
     * evicted.
     */
    private static final int CELL_LIMIT = 128;
    /**
     * At most this many computations may be in flight per cache; a request for a further new key
     * throws rather than queueing.
     */
    private static final int PENDING_LIMIT = 128;
    /**
     * Budget for one public call, measured from its start and shared by initialization, sampling
     * and waiting.
     */
    private static final long QUERY_NANOS = TimeUnit.SECONDS.toNanos(60L);
    /** First non-air and first solid Y of one block column. */
    public record Column(int firstNonAirY, int firstSolidY) {
        /**
         * addExact makes an out-of-range Y throw instead of wrapping. For a column with no non-air
         * block, firstNonAirY is the sentinel minY - 1, so the result is minY: with minY -64 that
         * gives -65 + 1 = -64.
         */
        public int surfaceFirstAir() { return Math.addExact(firstNonAirY, 1); }
        public int solidFirstAir() { return Math.addExact(firstSolidY, 1); }
    }

    /**
     * x and z are the cell's block origin, a multiple of 16. nonAir and solid hold 256 column
     * entries indexed z * 16 + x relative to that origin. solidBlocks holds height bits per
     * column, laid out column by column.
     */
    private record Cell(int x, int z, int bottom, int height, int[] nonAir,
                        int[] solid, BitSet solidBlocks) {
        Column column(int px, int pz) {
            // Precondition: the point lies inside this cell. Example: a cell at (32, -16) queried
            // at (35, -10) gives (-10 + 16) * 16 + 3 = 99.
            int index = (pz - z) * CELL_WIDTH + px - x;
            return new Column(nonAir[index], solid[index]);
        }

        boolean solidBlock(int px, int y, int pz) {
            // A Y outside the sampled range reports not solid instead of reading bits that belong
            // to a neighbouring column.
            if (y < bottom || y >= bottom + height) return false;
            // Example: height 384, bottom -64, column 99, y 0 gives 99 * 384 + 64 = 38080.
            int index = ((pz - z) * CELL_WIDTH + px - x) * height + y - bottom;
            return solidBlocks.get(index);
        }
    }

    /**
     * The owner thread is recorded so that the same thread asking again for its own in-flight key
     * fails at once instead of waiting on itself until the deadline.
     */
    private record Pending(CompletableFuture<Cell> result, Thread owner) {}
    /**
     * Heights-only variant without the block grid; it uses the same column indexing as Cell.
     */
    private record HeightCell(int x, int z, int[] nonAir, int[] solid) {
        Column column(int px, int pz) {
            int index = (pz - z) * CELL_WIDTH + px - x;
            return new Column(nonAir[index], solid[index]);
        }
    }

    /**
     * Counterpart of Pending for the height cache.
     */
    private record HeightPending(CompletableFuture<HeightCell> result, Thread owner) {}

    /** Column-local accumulator of the first non-air and first solid Y per column. */
    private static final class HeightScan {
        /**
         * Sentinel meaning no fact found yet; the callers here pass minY - 1, and a column that
         * never gets a fact keeps it.
         */
        private final int empty;
        private final int[] nonAir = new int[CELL_WIDTH * CELL_WIDTH];
        private final int[] solid = new int[CELL_WIDTH * CELL_WIDTH];

        HeightScan(int empty) {
            this.empty = empty;
            java.util.Arrays.fill(nonAir, empty);
            java.util.Arrays.fill(solid, empty);
        }

        /** @return newly discovered facts, used as the bounded early-exit budget. */
        int record(int column, int y, boolean nonAirFact, boolean solidFact) {
            // Only the first fact of each kind counts for a column, so repeated hits do not spend
            // the caller's budget; the result is 0, 1 or 2.
            int found = 0;
            // The scan runs from top to bottom, so the first recorded Y is the highest one.
            if (nonAir[column] == empty && nonAirFact) { nonAir[column] = y; ++found; }
            if (solid[column] == empty && solidFact) { solid[column] = y; ++found; }
            return found;
        }
    }
    /**
     * settings are used for full cells and heightSettings for the height scan; both share one
     * seeded RandomState.
     */
    private record RuntimeState(NoiseGeneratorSettings settings,
                                NoiseGeneratorSettings heightSettings,
                                RandomState noise) {}

    private final NoiseGeneratorSettings original;
    private final HolderGetter<NormalNoise.NoiseParameters> lookup;
    private final long seed;
    private final Supplier<DensityFunction> seededInput;
    /**
     * Guards runtime and runtimeOwner.
     */
    private final Object runtimeLock = new Object();
    /**
     * Guards cells and pending together, so a key is never missing from both while its computation
     * is still live.
     */
    private final Object cellLock = new Object();
    /**
     * Created by the first caller and never reset, so a failed initialization stays failed for the
     * life of this object.
     */
    private CompletableFuture<RuntimeState> runtime;
    private Thread runtimeOwner;
    /**
     * Access order means get() moves the entry to the tail, so the first key in iteration is the
     * least recently used and is the one eviction removes.
     */
    private final LinkedHashMap<Long, Cell> cells = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<Long, Pending> pending = new HashMap<>();
    /**
     * Separate from cellLock, so height and full-cell work do not block each other.
     */
    private final Object heightLock = new Object();
    private final LinkedHashMap<Long, HeightCell> heightCells = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<Long, HeightPending> heightPending = new HashMap<>();
    /**
     * True only while this thread is the owner sampling a cell; any query made from inside the
     * sampler then throws instead of recursing or waiting on itself.
     */
    private final ThreadLocal<Boolean> sampling = ThreadLocal.withInitial(() -> false);
    // Generation is spatially coherent: consecutive columns normally hit this cache without
    // taking the shared height lock.
    private final ThreadLocal<HeightCell> lastHeightCell = new ThreadLocal<>();

    /**
     * Only stores its inputs; the seeded input supplier is not called until the first query
     * initializes the runtime.
     */
    public ApprovedTerrainQuery(NoiseGeneratorSettings settings,
                                HolderGetter<NormalNoise.NoiseParameters> lookup,
                                long seed,
                                Supplier<DensityFunction> seededInput) {
        this.original = Objects.requireNonNull(settings);
        this.lookup = Objects.requireNonNull(lookup);
        this.seed = seed;
        this.seededInput = Objects.requireNonNull(seededInput);
    }

    /**
     * Uses only the height cache and never builds the full solid grid.
     */
    public Column column(int x, int z) { return heightCell(x, z).column(x, z); }

    /** Lazily samples the first non-air and solid heights for all 256 columns of one 16x16 cell. */
    private HeightCell heightCell(int x, int z) {
        // Checked before the fast path, so even cached hits are rejected while this thread is
        // sampling.
        if (sampling.get()) {
            throw new IllegalStateException("Approved terrain query re-entered its own sampler");
        }
        // Masking rounds toward negative infinity, so x = -1 maps to origin -16 and x = 17 maps to
        // 16.
        int cellX = x & ~(CELL_WIDTH - 1);
        int cellZ = z & ~(CELL_WIDTH - 1);
        HeightCell fast = lastHeightCell.get();
        // The fast path skips the lock and does not refresh LRU order, so the shared cache may
        // evict this cell while this thread keeps using it.
        if (fast != null && cellX == fast.x() && cellZ == fast.z()) return fast;
        long deadline = System.nanoTime() + QUERY_NANOS;
        int cx = Math.floorDiv(cellX, CELL_WIDTH);
        int cz = Math.floorDiv(cellZ, CELL_WIDTH);
        // Packs cx into the high 32 bits and cz into the low 32 bits; the mask stops a negative cz
        // from sign-extending over cx. Example: cx -1 and cz 2 give 0xFFFFFFFF00000002.
        long key = (((long) cx) << 32) ^ (cz & 0xffffffffL);
        HeightPending request;
        boolean owner = false;
        synchronized (heightLock) {
            HeightCell cell = heightCells.get(key);
            if (cell != null) { lastHeightCell.set(cell); return cell; }
            request = heightPending.get(key);
            if (request == null) {
                // The bound applies only to starting new work; joining an existing request is
                // always allowed.
                if (heightPending.size() >= PENDING_LIMIT) {
                    throw new IllegalStateException("Approved terrain pending-height-cell bound exceeded");
                }
                request = new HeightPending(new CompletableFuture<>(), Thread.currentThread());
                heightPending.put(key, request);
                owner = true;
            } else if (request.owner() == Thread.currentThread()) {
                throw new IllegalStateException("Recursive approved terrain height-cell construction");
            }
        }
        // The owner samples outside the lock, so lookups for other keys proceed meanwhile.
        if (owner) {
            sampling.set(true);
            try {
                RuntimeState state = runtime(deadline);
                checkDeadline(deadline);
                HeightCell computed = sampleHeights(cellX, cellZ, state, deadline);
                checkDeadline(deadline);
                synchronized (heightLock) {
                    // The cell is published and the pending entry removed under one lock, so a
                    // concurrent caller sees either the future or the cached cell and never starts
                    // a duplicate computation.
                    heightCells.put(key, computed);
                    while (heightCells.size() > CELL_LIMIT) {
                        heightCells.remove(heightCells.keySet().iterator().next());
                    }
                    heightPending.remove(key);
                }
                // Completing the future after the lock is released wakes waiters with the value.
                request.result().complete(computed);
            } catch (Throwable t) {
                // On failure the pending entry is dropped, so a later call retries from scratch,
                // while current waiters receive the exception through await.
                synchronized (heightLock) { heightPending.remove(key); }
                request.result().completeExceptionally(t);
            } finally {
                // remove() rather than set(false); withInitial supplies false again on the next
                // get.
                sampling.remove();
            }
        }
        // The owner also goes through await, which rechecks the deadline and wraps failures as
        // IllegalStateException.
        HeightCell cell = await(request.result(), deadline, "height-cell");
        lastHeightCell.set(cell);
        return cell;
    }

    /** Lazily samples and caches the full solid-block grid of one 16x16 cell. */
    private Cell cell(int x, int z) {
        long deadline = System.nanoTime() + QUERY_NANOS;
        if (sampling.get()) {
            throw new IllegalStateException("Approved terrain query re-entered its own sampler");
        }
        // floorDiv on raw block coordinates yields the same cell as heightCell's masking, for
        // example x = -1 gives cx = -1.
        int cx = Math.floorDiv(x, CELL_WIDTH);
        int cz = Math.floorDiv(z, CELL_WIDTH);
        long key = (((long) cx) << 32) ^ (cz & 0xffffffffL);
        Pending request;
        boolean owner = false;
        synchronized (cellLock) {
            Cell cell = cells.get(key);
            // There is no thread-local fast path here, so every call takes cellLock and refreshes
            // the LRU order.
            if (cell != null) return cell;
            request = pending.get(key);
            if (request == null) {
                if (pending.size() >= PENDING_LIMIT) {
                    throw new IllegalStateException("Approved terrain pending-cell bound exceeded");
                }
                request = new Pending(new CompletableFuture<>(), Thread.currentThread());
                pending.put(key, request);
                owner = true;
            } else if (request.owner() == Thread.currentThread()) {
                throw new IllegalStateException("Recursive approved terrain cell construction");
            }
        }
        if (owner) {
            sampling.set(true);
            try {
                RuntimeState state = runtime(deadline);
                checkDeadline(deadline);
                // multiplyExact turns cell coordinates back into the block origin; an overflow
                // throws into the catch below and fails the request.
                Cell computed = sampleCell(Math.multiplyExact(cx, CELL_WIDTH),
                    Math.multiplyExact(cz, CELL_WIDTH), state, deadline);
                checkDeadline(deadline);
                synchronized (cellLock) {
                    cells.put(key, computed);
                    while (cells.size() > CELL_LIMIT) cells.remove(cells.keySet().iterator().next());
                    pending.remove(key);
                }
                request.result().complete(computed);
            } catch (Throwable t) {
                synchronized (cellLock) { pending.remove(key); }
                request.result().completeExceptionally(t);
            } finally {
                sampling.remove();
            }
        }
        return await(request.result(), deadline, "cell");
    }

    public int surfaceFirstAir(int x, int z) { return Math.addExact(column(x, z).firstNonAirY(), 1); }
    public int solidFirstAir(int x, int z) { return Math.addExact(column(x, z).firstSolidY(), 1); }
    /**
     * The first call for a cell samples every block of it, which costs more than the early-exit
     * height scan.
     */
    public boolean solidBlock(int x, int y, int z) { return cell(x, z).solidBlock(x, y, z); }

    private RuntimeState runtime(long deadline) {
        Thread caller = Thread.currentThread();
        boolean owner = false;
        CompletableFuture<RuntimeState> startup;
        synchronized (runtimeLock) {
            // The first caller creates the future and becomes owner; every later caller waits on
            // the same future, including after it has failed.
            if (runtime == null) { runtime = new CompletableFuture<>(); runtimeOwner = caller; owner = true; }
            else if (!runtime.isDone() && runtimeOwner == caller) {
                throw new IllegalStateException("Recursive approved terrain initialization");
            }
            startup = runtime;
        }
        if (owner) {
            try {
                // initialize runs outside the lock, so other callers wait on the future instead of
                // on the monitor.
                startup.complete(initialize(deadline));
            } catch (Throwable t) {
                startup.completeExceptionally(t);
            } finally {
                synchronized (runtimeLock) { runtimeOwner = null; }
            }
        }
        // The owner also awaits, so its own failure surfaces wrapped like any waiter's.
        return await(startup, deadline, "initialization");
    }

    private RuntimeState initialize(long deadline) {
        checkDeadline(deadline);
        DensityFunction input = Objects.requireNonNull(seededInput.get(), "Approved seeded input missing");
        // The unwrapped input must itself be an EarthOceanConstraint; any other root fails
        // initialization.
        DensityFunction unwrapped = EarthHydrologyDensity.unwrap(input);
        if (!(unwrapped instanceof EarthOceanConstraint ocean)) {
            throw new IllegalStateException("Approved terrain requires direct approved Ocean input without a freshwater root");
        }
        // The guard may be absent; a null context is then what the seeded tree must also match.
        EarthSurfaceCaveDensity guard = EarthSurfaceCaveDensity.find(ocean.input());
        SurfaceCaveContext surfaceContext = guard == null ? null : guard.context();
        // Every original setting is copied except the noise router, which is built from the
        // original router and the seeded input.
        NoiseRouter router = HydrologyTerrainContext.routerWithFinal(original.noiseRouter(), input);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(
            original.noiseSettings(), original.defaultBlock(), original.defaultFluid(), router,
            original.surfaceRule(), original.spawnTarget(), original.seaLevel(),
            original.disableMobGeneration(), original.aquifersEnabled(),
            original.oreVeinsEnabled(), original.useLegacyRandomSource());
        // Seeding produces a new density tree, so the checks below run on the router taken from
        // this RandomState, not on the input.
        RandomState state = RandomState.create(settings, lookup, seed);
        DensityFunction finalDensity = EarthHydrologyDensity.unwrap(state.router().finalDensity());
        EarthSurfaceCaveDensity actualGuard = EarthSurfaceCaveDensity.find(finalDensity);
        boolean sameGuard = surfaceContext == null ? actualGuard == null
            : actualGuard != null && actualGuard.context() == surfaceContext;
        // After seeding, the final density must still unwrap to an ocean constraint with an equal
        // config and the same exterior policy, and the guard's presence and context identity must
        // match; otherwise nothing is cached and the runtime stays failed.
        if (!(finalDensity instanceof EarthOceanConstraint actual)
                || !actual.config().equals(ocean.config())
                || actual.exteriorPolicy() != ocean.exteriorPolicy()
                || !sameGuard) {
            throw new IllegalStateException("Approved seeded Ocean/guard binding changed during native query initialization");
        }
        checkDeadline(deadline);
        return new RuntimeState(settings, HydrologyTerrainContext.heightQuerySettings(settings), state);
    }

    /** Vanilla interpolation core for one 16x16 cell, with no structure contribution. */
    private static final class ColumnSampler extends NoiseChunk {
        /**
         * Structure contribution stub: compute, fillArray and the value bounds are all 0, so
         * interpolation adds nothing for structures.
         */
        private static final DensityFunctions.BeardifierOrMarker NO_STRUCTURES = new DensityFunctions.BeardifierOrMarker() {
            @Override public double compute(DensityFunction.FunctionContext functionContext) { return 0.0; }
            public void fillArray(double[] values, DensityFunction.ContextProvider contextProvider) { Arrays.fill(values, 0.0); }
            // With no children, mapping applies the visitor to this function itself.
            @Override public DensityFunction mapAll(DensityFunction.Visitor visitor) { return visitor.apply(this); }
            @Override public double minValue() { return 0.0; }
            @Override public double maxValue() { return 0.0; }
            @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() {
                return DensityFunctions.constant(0.0).codec();
            }
        };
        /**
         * The first argument is the noise-cell count per axis, for example 16 / 4 = 4.
         * Blender.empty() switches off chunk blending.
         */
        ColumnSampler(RandomState noiseState, int x, int z, NoiseSettings shape,
                      NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker) {
            // Horizontal noise cells per axis across one 16-block cell.
            super(CELL_WIDTH / shape.getCellWidth(), noiseState, x, z, shape, NO_STRUCTURES,
                settings, fluidPicker, Blender.empty());
        }
        /**
         * May return null; both scans substitute the default block.
         */
        BlockState block() { return getInterpolatedState(); }
    }

    /**
     * For each horizontal noise cell, walks Y from top to bottom and stops as soon as every column
     * it covers has both its non-air and its solid height.
     */
    private static HeightCell sampleHeights(int x, int z, RuntimeState state, long deadline) {
        NoiseGeneratorSettings settings = state.heightSettings();
        NoiseSettings shape = settings.noiseSettings();
        int horizontal = shape.getCellWidth();
        int vertical = shape.getCellHeight();
        // The cell width must divide 16, the height must lie in (0, 4096], and minY and the height
        // must be multiples of the cell height, so the loops cover the vertical range exactly.
        if (horizontal <= 0 || CELL_WIDTH % horizontal != 0 || vertical <= 0
                || shape.height() <= 0 || shape.height() > 4096
                || Math.floorMod(shape.minY(), vertical) != 0 || shape.height() % vertical != 0) {
            throw new IllegalStateException("Unsupported bounded native approved-terrain sampling shape");
        }
        // Bottom measured in noise cells: minY -64 with cell height 8 gives -8.
        int bottom = Math.floorDiv(shape.minY(), vertical);
        int cellsY = shape.height() / vertical;
        int cellsXZ = CELL_WIDTH / horizontal;
        int empty = Math.subtractExact(shape.minY(), 1);
        HeightScan heights = new HeightScan(empty);
        var columnFluid = new Aquifer.FluidStatus(
            settings.seaLevel(), settings.defaultFluid());
        // Positions below min(-54, sea level) get a lava status at -54; all others get the default
        // fluid at sea level.
        var deepLavaFluid = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        ColumnSampler sampler = new ColumnSampler(state.noise(), x, z, shape, settings,
            (fx, y, fz) -> y < Math.min(-54, settings.seaLevel())
                ? deepLavaFluid : columnFluid);
        // NoiseChunk needs this order: initializeForFirstCellX once, advanceCellX per X cell,
        // selectCellYZ, then the Y, X and Z updates, swapSlices after each X cell, and
        // stopInterpolation at the end.
        sampler.initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < cellsXZ; ++cellX) {
                checkDeadline(deadline);
                sampler.advanceCellX(cellX);
                for (int cellZ = 0; cellZ < cellsXZ; ++cellZ) {
                    // Two facts (non-air and solid) per column covered by this horizontal cell.
                    int remainingFacts = 2 * horizontal * horizontal;
                    for (int cellY = cellsY - 1; cellY >= 0 && remainingFacts > 0; --cellY) {
                        checkDeadline(deadline);
                        sampler.selectCellYZ(cellY, cellZ);
                        for (int localY = vertical - 1; localY >= 0; --localY) {
                            checkDeadline(deadline);
                            // Example: bottom -8, cellY 47, localY 7 gives 39 * 8 + 7 = 319.
                            int blockY = (bottom + cellY) * vertical + localY;
                            sampler.updateForY(blockY, (double) localY / vertical);
                            for (int localX = 0; localX < horizontal; ++localX) {
                                int blockX = Math.addExact(x, cellX * horizontal + localX);
                                sampler.updateForX(blockX, (double) localX / horizontal);
                                for (int localZ = 0; localZ < horizontal; ++localZ) {
                                    int blockZ = Math.addExact(z, cellZ * horizontal + localZ);
                                    sampler.updateForZ(blockZ, (double) localZ / horizontal);
                                    BlockState block = sampler.block();
                                    if (block == null) block = settings.defaultBlock();
                                    int column = (blockZ - z) * CELL_WIDTH + blockX - x;
                                    // Solid means opaque under the OCEAN_FLOOR_WG heightmap
                                    // predicate; non-air is any block that is not air.
                                    remainingFacts -= heights.record(column, blockY, !block.isAir(),
                                        Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(block));
                                }
                            }
                            // Leaves the localY loop; the cellY loop condition then ends this
                            // horizontal cell.
                            if (remainingFacts == 0) break;
                        }
                    }
                }
                sampler.swapSlices();
            }
        } finally {
            sampler.stopInterpolation();
        }
        checkDeadline(deadline);
        // Columns that never met a fact keep the minY - 1 sentinel.
        return new HeightCell(x, z, heights.nonAir, heights.solid);
    }

    /**
     * Same traversal as sampleHeights but with no early exit, so every block's solidity is
     * recorded as well as the column heights.
     */
    private static Cell sampleCell(int x, int z, RuntimeState state, long deadline) {
        NoiseGeneratorSettings settings = state.settings();
        NoiseSettings shape = settings.noiseSettings();
        int horizontal = shape.getCellWidth();
        int vertical = shape.getCellHeight();
        if (horizontal <= 0 || CELL_WIDTH % horizontal != 0 || vertical <= 0
                || shape.height() <= 0 || shape.height() > 4096
                || Math.floorMod(shape.minY(), vertical) != 0 || shape.height() % vertical != 0) {
            throw new IllegalStateException("Unsupported bounded native approved-terrain sampling shape");
        }
        int bottom = Math.floorDiv(shape.minY(), vertical);
        int cellsY = shape.height() / vertical;
        int cellsXZ = CELL_WIDTH / horizontal;
        int empty = Math.subtractExact(shape.minY(), 1);
        int[] nonAir = new int[CELL_WIDTH * CELL_WIDTH];
        int[] solid = new int[CELL_WIDTH * CELL_WIDTH];
        Arrays.fill(nonAir, empty);
        Arrays.fill(solid, empty);
        // One bit per block: 256 columns times the height.
        BitSet solidBlocks = new BitSet(CELL_WIDTH * CELL_WIDTH * shape.height());
        var columnFluid = new Aquifer.FluidStatus(
            settings.seaLevel(), settings.defaultFluid());
        var deepLavaFluid = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        ColumnSampler sampler = new ColumnSampler(state.noise(), x, z, shape, settings,
            (fx, y, fz) -> y < Math.min(-54, settings.seaLevel())
                ? deepLavaFluid : columnFluid);
        sampler.initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < cellsXZ; ++cellX) {
                checkDeadline(deadline);
                sampler.advanceCellX(cellX);
                for (int cellZ = 0; cellZ < cellsXZ; ++cellZ) {
                    // No budget here; the full height is always scanned.
                    for (int cellY = cellsY - 1; cellY >= 0; --cellY) {
                        checkDeadline(deadline);
                        sampler.selectCellYZ(cellY, cellZ);
                        for (int localY = vertical - 1; localY >= 0; --localY) {
                            int blockY = (bottom + cellY) * vertical + localY;
                            sampler.updateForY(blockY, (double) localY / vertical);
                            for (int localX = 0; localX < horizontal; ++localX) {
                                int blockX = Math.addExact(x, cellX * horizontal + localX);
                                sampler.updateForX(blockX, (double) localX / horizontal);
                                for (int localZ = 0; localZ < horizontal; ++localZ) {
                                    checkDeadline(deadline);
                                    int blockZ = Math.addExact(z, cellZ * horizontal + localZ);
                                    sampler.updateForZ(blockZ, (double) localZ / horizontal);
                                    BlockState block = sampler.block();
                                    if (block == null) block = settings.defaultBlock();
                                    int column = (blockZ - z) * CELL_WIDTH + blockX - x;
                                    // Top-down order means the first hit is the highest non-air Y.
                                    if (nonAir[column] == empty && !block.isAir()) nonAir[column] = blockY;
                                    if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(block)) {
                                        // The bit index is column * height + (y - minY), matching
                                        // the layout read by Cell.solidBlock.
                                        solidBlocks.set(column * shape.height() + blockY - shape.minY());
                                        if (solid[column] == empty) solid[column] = blockY;
                                    }
                                }
                            }
                        }
                    }
                }
                sampler.swapSlices();
            }
        } finally {
            sampler.stopInterpolation();
        }
        checkDeadline(deadline);
        return new Cell(x, z, shape.minY(), shape.height(), nonAir, solid, solidBlocks);
    }

    private static void checkDeadline(long deadline) {
        // The interrupt flag is checked without being cleared.
        if (Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("Approved terrain query interrupted");
        }
        if (System.nanoTime() >= deadline) {
            // The message names 60 seconds, which matches QUERY_NANOS.
            throw new IllegalStateException("Approved terrain query exceeded 60 seconds");
        }
    }

    private static <T> T await(CompletableFuture<T> future, long deadline, String phase) {
        checkDeadline(deadline);
        try {
            // The timeout is at least 1 ns, so time lost between the deadline check and this call
            // never produces a zero or negative wait.
            T value = future.get(Math.max(1L, deadline - System.nanoTime()),
                TimeUnit.NANOSECONDS);
            checkDeadline(deadline);
            return value;
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by get, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Approved terrain " + phase + " interrupted", e);
        } catch (ExecutionException | TimeoutException e) {
            throw new IllegalStateException("Approved terrain " + phase + " failed/deadline", e);
        }
    }
}
