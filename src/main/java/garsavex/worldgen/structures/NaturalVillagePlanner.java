/*
 * Plans capital village starts, one planning run per capital group and RandomState. It builds
 * groups of national capitals whose search boxes overlap, and an index of regional capitals
 * bucketed into 256-block cells. The first call to prepareChunk or build that reaches a group runs
 * its plan. For each capital, the plan scans nearby chunks and filters them by territory,
 * coverage, land, freshwater, noise relief and sparse heights, then drafts jigsaw layouts at
 * falling depths and keeps the best draft that passes every check. Accepted choices, traces and
 * footprints are merged into RESULTS, and accepted starts into STARTS, both weakly keyed by
 * RandomState. recreate later redrafts a stored choice and requires an identical piece signature.
 */
package garsavex.worldgen.structures;

import com.mojang.datafixers.util.Either;

import garsavex.GarsaVex;
import garsavex.config.GarsaVexConfig;
import garsavex.config.RegionalVillageConfig;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.worldgen.EarthBiomeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.FeaturePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

public final class NaturalVillagePlanner {
    /**
     * Budget of terrain-suitable candidate chunks per capital: once this many have been drafted
     * without stopping the search, planning for that capital ends, and an unplaced capital is
     * reported as retry_budget_exhausted.
     */
    public static final int MAX_SITES = 8;
    /**
     * Seeds tried at each depth; attempt 0 reuses the world seed itself (see layoutSeed).
     */
    public static final int LAYOUTS_PER_DEPTH = 2;
    /**
     * Lowest jigsaw depth any draft may fall back to.
     */
    public static final int MIN_DEPTH = 2;
    private static final int SETTLEMENT_LAYOUTS_PER_SITE = 4;
    /**
     * Side length in blocks of the square cells that bucket regional groups; a group is listed in
     * every cell its box touches.
     */
    private static final int REGIONAL_INDEX_CELL = 256;
    /**
     * Upper bound on regional groups sharing one cell; regionalIndex throws instead of building a
     * larger bucket.
     */
    private static final int MAX_REGIONAL_CANDIDATES_PER_CELL = 32;
    /**
     * A regional group overlapping more national groups than this, or more seats than
     * MAX_NEARBY_NATIONAL_SEATS, is skipped rather than planned.
     */
    private static final int MAX_NEARBY_NATIONAL_GROUPS = 4;
    private static final int MAX_NEARBY_NATIONAL_SEATS = 16;

    /**
     * Parameters of an accepted draft: depth and layoutSeed let recreateCached regenerate the same
     * jigsaw, the anchor and distanceKm come from the stub position, and signature is the text
     * recreateCached compares against.
     */
    public record Choice(int depth, int layoutAttempt, long layoutSeed, int anchorX, int anchorZ, double distanceKm,
                         String signature) {
    }

    /**
     * Per-capital diagnostics; accepted is null when no draft passed, and settlementSize,
     * residentialBuildings and usefulBuildings are filled only for policy version 3 or later.
     */
    public record Trace(int candidatesEvaluated, int terrainSuitableSites, int layoutAttempts,
                        Map<String, Integer> rejections, Choice accepted, String settlementSize,
                        Integer residentialBuildings, Integer usefulBuildings) {
    }

    /**
     * Best passing draft seen so far for one capital; bounds is the box of the pieces left after
     * draftPieces filtering.
     */
    private record ValidDraft(VillageSiteSelector.Site site, Choice choice, BoundingBox bounds,
                              NativeVillageFunctionality.Layout layout) {
    }

    /**
     * Horizontal box and packed start chunk of an accepted capital, kept so regional planning can
     * stay clear of national capitals.
     */
    private record Footprint(int minX, int minZ, int maxX, int maxZ, long startChunk) {
        Footprint(BoundingBox box, ChunkPos start) {
            this(box.minX(), box.minZ(), box.maxX(), box.maxZ(), start.toLong());
        }

        /**
         * Conflict means the same start chunk or boxes closer than 8 blocks, with inclusive edges:
         * for maxX 150 and otherBox.minX 158, 150 + 8 >= 158 still counts on the X axis.
         */
        boolean conflictsWith(BoundingBox otherBox, ChunkPos otherStart) {
            if (startChunk == otherStart.toLong()) {
                return true;
            }
            int gap = 8;
            return minX - gap <= otherBox.maxX()
                    && maxX + gap >= otherBox.minX()
                    && minZ - gap <= otherBox.maxZ()
                    && maxZ + gap >= otherBox.minZ();
        }
    }

    /**
     * Accumulated planning output for one RandomState, each map keyed by capital id.
     */
    private record Result(Map<String, Choice> choices, Map<String, Trace> traces,
                          Map<String, Footprint> footprints) {
    }

    /**
     * The id is the first member capital's id; national groups carry a null regional entry, while
     * regional groups hold exactly one capital and its catalog entry. Bounds are inclusive block
     * coordinates.
     */
    private record Group(String id, List<CapitalLocation> capitals, int minX, int minZ, int maxX, int maxZ,
                         RegionalCapitalDataset.Entry regional) {
        /**
         * Only the chunk's minimum corner is tested, so a chunk that merely straddles the box edge
         * from outside is not near.
         */
        boolean near(ChunkPos chunk) {
            return chunk.getMinBlockX() >= minX && chunk.getMinBlockX() <= maxX
                    && chunk.getMinBlockZ() >= minZ && chunk.getMinBlockZ() <= maxZ;
        }

        /**
         * Inclusive box intersection; a box with inverted bounds (min above max) overlaps nothing.
         */
        boolean overlaps(Group other) {
            return minX <= other.maxX && maxX >= other.minX && minZ <= other.maxZ && maxZ >= other.minZ;
        }
    }

    /**
     * buckets maps packed cell coordinates to groups; groups lists every regional group, including
     * inactive or uncovered ones that were never bucketed; sharedCapitals are placeholder sites
     * for entries served by a national capital.
     */
    private record RegionalIndex(Map<Long, List<Group>> buckets, List<Group> groups,
                                 List<VillageSiteSelector.Site> sharedCapitals) {
    }

    /**
     * Cached per config object and never evicted; holds the national groups built by groups().
     */
    private static final Map<GarsaVexConfig, List<Group>> GROUPS = new ConcurrentHashMap<>();
    /**
     * Wrapped so lookups and computeIfAbsent run under the map's own lock; entries drop when the
     * biome source is no longer referenced.
     */
    private static final Map<EarthBiomeSource, RegionalIndex> REGIONAL_INDEX =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One future per group id; the outer map is locked on GROUP_PLANS and each inner HashMap by
     * synchronizing on that inner map.
     */
    private static final Map<RandomState, Map<String, CompletableFuture<VillageSiteSelector.Plan>>>
            GROUP_PLANS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Accepted start sites keyed by packed chunk position, merged from every finished group plan.
     */
    private static final Map<RandomState, Map<Long, VillageSiteSelector.Site>> STARTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RandomState, Result> RESULTS = Collections.synchronizedMap(new WeakHashMap<>());

    private NaturalVillagePlanner() {
    }

    /**
     * Returns null both when no plan has finished for this RandomState and when the capital has no
     * trace yet.
     */
    public static Trace trace(RandomState noise, String capitalId) {
        Result result = RESULTS.get(noise);
        return result == null ? null : result.traces().get(capitalId);
    }

    /**
     * Only futures that completed normally are counted; pending and failed plans add nothing to
     * groups, starts or seconds.
     */
    public static Map<String, Object> statistics(RandomState noise) {
        Map<String, CompletableFuture<VillageSiteSelector.Plan>> plans;
        synchronized (GROUP_PLANS) {
            // The outer lock only guards the lookup; the inner map is then iterated under its own
            // lock.
            plans = GROUP_PLANS.get(noise);
        }
        int groups = 0;
        int starts = 0;
        double seconds = 0.0;
        if (plans != null) {
            synchronized (plans) {
                for (CompletableFuture<VillageSiteSelector.Plan> future : plans.values()) {
                    if (future.isDone() && !future.isCompletedExceptionally()) {
                        VillageSiteSelector.Plan plan = future.join();
                        groups++;
                        starts += plan.starts().size();
                        seconds += plan.seconds();
                    }
                }
            }
        }
        return Map.of("completed_nearby_groups", groups, "validated_native_plans", starts,
                "group_planning_seconds", seconds);
    }

    /** Looks up an already planned start at the given chunk without starting any planning. */
    public static VillageSiteSelector.Site siteAtChunk(RandomState noise, ChunkPos chunk) {
        // Starts are keyed by ChunkPos.toLong, so only the exact start chunk matches.
        synchronized (STARTS) {
            Map<Long, VillageSiteSelector.Site> starts = STARTS.get(noise);
            return starts == null ? null : starts.get(chunk.toLong());
        }
    }

    /** Returns the single site of an already completed group plan for this capital without starting its planning. */
    public static VillageSiteSelector.Site plannedRegionalSite(RandomState noise, String capitalId) {
        // Returns a site only when the finished plan has exactly one site and it belongs to this
        // capital, which holds for regional groups and single-capital national groups; that site
        // has a null chunk when the capital was rejected or skipped.
        Map<String, CompletableFuture<VillageSiteSelector.Plan>> plans = GROUP_PLANS.get(noise);
        if (plans == null) {
            return null;
        }
        synchronized (plans) {
            CompletableFuture<VillageSiteSelector.Plan> future = plans.get(capitalId);
            if (future == null || !future.isDone() || future.isCompletedExceptionally()) {
                return null;
            }
            List<VillageSiteSelector.Site> sites = future.join().sites();
            return sites.size() == 1 && sites.getFirst().capital().id().equals(capitalId)
                    ? sites.getFirst() : null;
        }
    }

    /**
     * Called per chunk during structure generation; it blocks until every relevant group plan has
     * finished. Nothing happens unless the source is an EarthBiomeSource with new capital starts
     * and the native planner both enabled.
     */
    public static void prepareChunk(Structure.GenerationContext context) {
        if (!(context.biomeSource() instanceof EarthBiomeSource source)
                || !source.config().villages().newCapitalStartsEnabled()
                || !source.config().villages().usesNativePlanner()) {
            return;
        }
        // National groups whose box contains the chunk corner are planned first; groups of
        // inactive capitals have inverted boxes and never match here.
        for (Group group : groups(source)) {
            if (group.near(context.chunkPos())) {
                ensureGroup(context, group);
            }
        }
        RegionalVillageConfig regional = source.config().villages().regional();
        if (!regional.enabled()) {
            return;
        }
        // Regional lookup uses the cell containing the chunk's minimum corner; every group whose
        // box reaches that cell was added to its bucket.
        int blockX = context.chunkPos().getMinBlockX();
        int blockZ = context.chunkPos().getMinBlockZ();
        RegionalIndex index = regionalIndex(source);
        List<Group> nearby = index.buckets().get(regionalCell(blockX, blockZ));
        if (nearby == null) {
            return;
        }
        // Geo data and the regional catalog are only fetched once a bucket exists for this cell.
        EarthGeoData data = EarthGeoData.require(source.config());
        RegionalCapitalDataset catalog = RegionalCapitalDataset.require(regional.datasetId());
        for (Group group : nearby) {
            // A regional group is triggered only when this chunk's corner block (a 1x1 area) lies
            // inside its regional territory, and not when its plan already finished normally.
            if (group.near(context.chunkPos()) && !alreadyPlanned(context.randomState(), group.id())
                    && VillageSiteSelector.territory(catalog.boundary(group.regional()), data, blockX, blockZ,
                    blockX + 1, blockZ + 1)) {
                ensureGroup(context, group);
            }
        }
    }

    /**
     * A pending or failed future counts as not planned; ensureGroup then simply joins the existing
     * future.
     */
    private static boolean alreadyPlanned(RandomState noise, String id) {
        Map<String, CompletableFuture<VillageSiteSelector.Plan>> plans = GROUP_PLANS.get(noise);
        if (plans == null) {
            return false;
        }
        synchronized (plans) {
            CompletableFuture<VillageSiteSelector.Plan> existing = plans.get(id);
            return existing != null && existing.isDone() && !existing.isCompletedExceptionally();
        }
    }

    /**
     * floorDiv keeps negative coordinates in the right cell: block -1 falls in cell -1, not 0. The
     * two cell indices are packed with ChunkPos.asLong although they are not chunk coordinates.
     */
    private static long regionalCell(int blockX, int blockZ) {
        return ChunkPos.asLong(Math.floorDiv(blockX, REGIONAL_INDEX_CELL),
                Math.floorDiv(blockZ, REGIONAL_INDEX_CELL));
    }

    /**
     * Built once per biome source. Regional entries whose shared national capital id belongs to an
     * active national capital become placeholder sites with no group; every other entry gets a
     * group, but only active, covered ones are bucketed, so prepareChunk never triggers the rest
     * and only build plans them.
     */
    private static RegionalIndex regionalIndex(EarthBiomeSource source) {
        return REGIONAL_INDEX.computeIfAbsent(source, sourceKey -> {
            GarsaVexConfig config = sourceKey.config();
            EarthGeoData data = EarthGeoData.require(config);
            RegionalCapitalDataset catalog = RegionalCapitalDataset.require(config.villages().regional().datasetId());
            Map<Long, List<Group>> buckets = new HashMap<>();
            List<Group> groups = new ArrayList<>();
            List<VillageSiteSelector.Site> shared = new ArrayList<>();
            Set<String> nationalIds = new HashSet<>();
            // National ids are collected only when national villages are enabled, so with them
            // disabled no regional entry is treated as shared.
            if (config.villages().enabled()) {
                nationalCapitals(config).stream().filter(CapitalLocation::active)
                        .forEach(capital -> nationalIds.add(capital.id()));
            }
            for (RegionalCapitalDataset.Entry entry : catalog.entries()) {
                CapitalLocation capital = entry.capital();
                if (nationalIds.contains(entry.sharedNationalCapitalId())) {
                    shared.add(new VillageSiteSelector.Site(capital, null, "", 0.0, 0.0,
                            "shared_national_capital: " + entry.sharedNationalCapitalId()));
                    continue;
                }
                BlockCoordinate point = data.mapper().geoToBlock(capital.latitude(), capital.longitude());
                // The search radius becomes blocks as km × 1000 / scale, e.g. 10 km at scale 50
                // gives 200 blocks.
                double blocks = config.villages().searchRadiusKm() * 1_000.0 / config.scale();
                int margin = 40 + VillageFootprintPolicy.atScale(config.scale()).reserveRadius();
                // East-west extent is widened by 1 / cos(latitude), floored at 0.12. At 60°
                // latitude 200 blocks become 400, rounded up to whole chunks (25 × 16 = 400) plus
                // the margin; the north-south extent uses 200 blocks.
                double longitudeFactor = Math.max(0.12, Math.cos(Math.toRadians(capital.latitude())));
                int xRadius = (int) Math.ceil(blocks / longitudeFactor / 16.0) * 16 + margin;
                int zRadius = (int) Math.ceil(blocks / 16.0) * 16 + margin;
                Group group = new Group(capital.id(), List.of(capital),
                        point.blockX() - xRadius, point.blockZ() - zRadius,
                        point.blockX() + xRadius, point.blockZ() + zRadius, entry);
                groups.add(group);
                // Inactive or not fully covered capitals keep their group, so build still records
                // a rejection reason, but stay out of the buckets.
                if (!capital.active() || !data.contains(point.blockX(), point.blockZ())
                        || data.coverage(point.x(), point.z()) < 1.0) {
                    continue;
                }
                // Every cell from the box's minimum to maximum cell, inclusive on both axes,
                // receives the group.
                for (int z = Math.floorDiv(group.minZ(), REGIONAL_INDEX_CELL);
                     z <= Math.floorDiv(group.maxZ(), REGIONAL_INDEX_CELL); z++) {
                    for (int x = Math.floorDiv(group.minX(), REGIONAL_INDEX_CELL);
                         x <= Math.floorDiv(group.maxX(), REGIONAL_INDEX_CELL); x++) {
                        List<Group> bucket = buckets.computeIfAbsent(ChunkPos.asLong(x, z),
                                ignored -> new ArrayList<>());
                        bucket.add(group);
                        if (bucket.size() > MAX_REGIONAL_CANDIDATES_PER_CELL) {
                            throw new IllegalStateException(
                                    "Regional capital catalog exceeds the local planning index bound");
                        }
                    }
                }
            }
            // Buckets and lists are frozen so concurrent readers share immutable data.
            buckets.replaceAll((cell, bucket) -> List.copyOf(bucket));
            return new RegionalIndex(Map.copyOf(buckets), List.copyOf(groups), List.copyOf(shared));
        });
    }

    /**
     * National capitals are merged with union-find whenever their inflated search boxes intersect,
     * so capitals that could compete for space are planned together in one group. The result is
     * cached per config, and an empty list comes back when national villages are disabled.
     */
    private static List<Group> groups(EarthBiomeSource source) {
        if (!source.config().villages().enabled()) {
            return List.of();
        }
        return GROUPS.computeIfAbsent(source.config(), config -> {
            EarthGeoData data = EarthGeoData.require(config);
            List<CapitalLocation> capitals = nationalCapitals(config);
            int count = capitals.size();
            int[] parent = new int[count];
            int[][] bounds = new int[count][4];
            boolean[] active = new boolean[count];
            for (int i = 0; i < count; i++) {
                parent[i] = i;
                CapitalLocation capital = capitals.get(i);
                BlockCoordinate point = data.mapper().geoToBlock(capital.latitude(), capital.longitude());
                // A capital is active only when flagged active, inside the data, and fully covered
                // at its mapped point.
                active[i] = capital.active() && data.contains(point.blockX(), point.blockZ())
                        && data.coverage(point.x(), point.z()) >= 1.0;
                if (!active[i]) {
                    // Inactive capitals get an inverted box so they never widen a merged box,
                    // never match near() and never overlap a regional group.
                    bounds[i] = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
                    continue;
                }
                // The margin here is 32 + reserveRadius + 8, the same total as the 40 +
                // reserveRadius used for regional groups.
                double blocks = config.villages().searchRadiusKm() * 1_000.0 / config.scale();
                int zRadius = (int) Math.ceil(blocks / 16.0) * 16 + 32
                        + VillageFootprintPolicy.atScale(config.scale()).reserveRadius() + 8;
                int xRadius = (int) Math.ceil(blocks / Math.max(0.12, Math.cos(Math.toRadians(capital.latitude()))) / 16.0) * 16
                        + 32 + VillageFootprintPolicy.atScale(config.scale()).reserveRadius() + 8;
                bounds[i] = new int[]{point.blockX() - xRadius, point.blockZ() - zRadius,
                        point.blockX() + xRadius, point.blockZ() + zRadius};
            }
            // All pairs of active capitals are compared; overlapping pairs have their roots
            // linked, without path compression.
            for (int a = 0; a < count; a++) {
                if (!active[a]) {
                    continue;
                }
                for (int b = 0; b < a; b++) {
                    if (!active[b]) {
                        continue;
                    }
                    if (bounds[a][0] <= bounds[b][2] && bounds[b][0] <= bounds[a][2]
                            && bounds[a][1] <= bounds[b][3] && bounds[b][1] <= bounds[a][3]) {
                        int rootA = a;
                        int rootB = b;
                        while (parent[rootA] != rootA) {
                            rootA = parent[rootA];
                        }
                        while (parent[rootB] != rootB) {
                            rootB = parent[rootB];
                        }
                        // Links a's root under b's root; when both already share a root this
                        // assigns the root to itself and changes nothing.
                        parent[rootA] = rootB;
                    }
                }
            }
            // A LinkedHashMap keeps roots in first-seen order, so groups follow dataset order and
            // each group's id is its earliest member's id.
            Map<Integer, List<CapitalLocation>> members = new LinkedHashMap<>();
            Map<Integer, int[]> boxes = new HashMap<>();
            for (int i = 0; i < count; i++) {
                int root = i;
                while (parent[root] != root) {
                    root = parent[root];
                }
                members.computeIfAbsent(root, ignored -> new ArrayList<>()).add(capitals.get(i));
                int[] box = boxes.computeIfAbsent(root, ignored -> new int[]{
                        Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE});
                box[0] = Math.min(box[0], bounds[i][0]);
                box[1] = Math.min(box[1], bounds[i][1]);
                box[2] = Math.max(box[2], bounds[i][2]);
                box[3] = Math.max(box[3], bounds[i][3]);
            }
            List<Group> result = new ArrayList<>();
            members.forEach((root, list) -> {
                int[] b = boxes.get(root);
                result.add(new Group(list.getFirst().id(), List.copyOf(list), b[0], b[1], b[2], b[3], null));
            });
            return List.copyOf(result);
        });
    }

    /**
     * Policy version 0 keeps every national dataset entry; later versions drop capitals whose role
     * is optional_regional_capital.
     */
    private static List<CapitalLocation> nationalCapitals(GarsaVexConfig config) {
        List<CapitalLocation> capitals = CapitalDataset.require(config.villages().datasetId()).capitals();
        if (config.villages().regional().policyVersion() == 0) {
            return capitals;
        }
        return capitals.stream()
                .filter(capital -> !"optional_regional_capital".equals(capital.role()))
                .toList();
    }

    /**
     * The first caller for a given RandomState and group id installs a future and runs the plan on
     * its own thread; every other caller blocks in join. A failure is stored in the future and
     * rethrown to all joiners as a CompletionException.
     */
    private static VillageSiteSelector.Plan ensureGroup(Structure.GenerationContext base, Group group) {
        Map<String, CompletableFuture<VillageSiteSelector.Plan>> plans;
        synchronized (GROUP_PLANS) {
            plans = GROUP_PLANS.computeIfAbsent(base.randomState(), ignored -> new HashMap<>());
        }
        boolean owner = false;
        CompletableFuture<VillageSiteSelector.Plan> future;
        synchronized (plans) {
            future = plans.get(group.id());
            if (future == null) {
                future = new CompletableFuture<>();
                plans.put(group.id(), future);
                owner = true;
            }
        }
        if (owner) {
            try {
                EarthBiomeSource source = (EarthBiomeSource) base.biomeSource();
                CountryBoundary region = null;
                List<Footprint> nationalReservations = List.of();
                // A regional group first plans the national groups it overlaps and collects their
                // footprints; if too many are nearby, the group completes with one skipped site
                // and writes nothing to RESULTS or STARTS.
                if (group.regional() != null) {
                    nationalReservations = nearbyNationalReservations(base, source, group);
                    if (nationalReservations == null) {
                        VillageSiteSelector.Site skipped = new VillageSiteSelector.Site(
                                group.capitals().getFirst(), null, "", 0.0, 0.0,
                                "regional_national_conflict_budget_exceeded");
                        future.complete(new VillageSiteSelector.Plan(List.of(skipped), Map.of(), 0.0));
                        return future.join();
                    }
                    RegionalCapitalDataset catalog = RegionalCapitalDataset.require(
                            source.config().villages().regional().datasetId());
                    region = catalog.boundary(group.regional());
                }
                NativeVillageHeights heights = new NativeVillageHeights(
                        (NoiseBasedChunkGenerator) base.chunkGenerator(), base.randomState(), base.heightAccessor());
                // Effectively final copies are needed for the lambda, because region is reassigned
                // above.
                CountryBoundary regionBoundary = region;
                List<Footprint> reservations = nationalReservations;
                future.complete(heights.withQueries(() -> buildCached(base, heights, group.capitals(),
                        regionBoundary, reservations)));
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        }
        return future.join();
    }

    /**
     * Plans the national groups overlapping a regional group and collects their accepted footprints;
     * returns null when too many national groups or seats are nearby.
     */
    private static List<Footprint> nearbyNationalReservations(Structure.GenerationContext context,
                                                              EarthBiomeSource source, Group regional) {
        // The nearby national groups are those whose boxes intersect the regional group's box;
        // seats sums their member capitals.
        List<Group> nearby = groups(source).stream().filter(regional::overlaps).toList();
        int seats = nearby.stream().mapToInt(group -> group.capitals().size()).sum();
        if (nearby.size() > MAX_NEARBY_NATIONAL_GROUPS || seats > MAX_NEARBY_NATIONAL_SEATS) {
            return null;
        }
        ArrayList<Footprint> accepted = new ArrayList<>();
        for (Group group : nearby) {
            // Each national group is planned (or joined) before its footprints are read, so
            // RESULTS already holds them.
            VillageSiteSelector.Plan plan = ensureGroup(context, group);
            if (plan.starts().isEmpty()) {
                continue;
            }
            // Footprints exist only when regional villages are enabled, and every accepted
            // national start must have one or requireNonNull throws.
            Map<String, Footprint> footprints = RESULTS.get(context.randomState()).footprints();
            for (VillageSiteSelector.Site site : plan.starts().values()) {
                accepted.add(java.util.Objects.requireNonNull(
                        footprints.get(site.capital().id()), "Missing national footprint"));
            }
        }
        return List.copyOf(accepted);
    }

    /**
     * Deterministic: the same world seed, capital id and attempt always give the same seed, which
     * is what lets recreateCached reproduce a choice. Attempt 0 returns the world seed unchanged.
     * Other attempts XOR the seed with a constant, the capital hash in the high 32 bits and the
     * attempt number, then run three xor-shift and multiply rounds.
     */
    public static long layoutSeed(long worldSeed, String capitalId, int attempt) {
        if (attempt == 0) {
            return worldSeed;
        }
        long value = worldSeed ^ 0x56414e494c4c4132L ^ (((long) capitalId.hashCode()) << 32) ^ attempt;
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Copies the base context with a new start chunk and seed, and with a biome predicate that
     * accepts everything; the root biome is instead checked in buildCached against the capital
     * structure's biome set.
     */
    private static Structure.GenerationContext context(Structure.GenerationContext base, ChunkPos chunk, long seed) {
        return new Structure.GenerationContext(base.registryAccess(), base.chunkGenerator(), base.biomeSource(),
                base.randomState(), base.structureTemplateManager(), seed, chunk, base.heightAccessor(), biome -> true);
    }

    /**
     * Drafts a jigsaw from the minecraft-namespace pool village/<style>/town_centers; getOrThrow
     * fails when no pool exists for the style. The start is the chunk's minimum corner, with its
     * height taken from the WORLD_SURFACE_WG heightmap.
     */
    private static Optional<Structure.GenerationStub> draft(Structure.GenerationContext base, VillageSiteSelector.Site site,
                                                           int depth, long seed) {
        Structure.GenerationContext ctx = context(base, site.chunk(), seed);
        GarsaVexConfig config = ((EarthBiomeSource) base.biomeSource()).config();
        VillageFootprintPolicy policy = VillageFootprintPolicy.atScale(config.scale());
        ResourceLocation poolId = ResourceLocation.withDefaultNamespace("village/" + site.style() + "/town_centers");
        Holder.Reference<StructureTemplatePool> pool = base.registryAccess()
                .lookupOrThrow(Registries.TEMPLATE_POOL)
                .getOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL, poolId));
        // The horizontal limit is policy.maxDistance before version 3, reserveRadius - 10 from
        // version 3, and from version 4 the capital's urban radius when one is known.
        int maximum = config.villages().policyVersion() >= 3
                ? policy.reserveRadius() - 10 : policy.maxDistance();
        if (config.villages().policyVersion() >= 4) {
            maximum = CapitalUrbanSize.radius(site.capital().id(), config.scale(), policy).orElse(maximum);
        }
        // The limit also grows with depth: depth 4 allows 24 + 8 × 3 = 48 blocks unless maximum is
        // smaller.
        int distance = Math.min(maximum, 24 + 8 * (depth - 1));
        return JigsawPlacement.addPieces(ctx, pool, Optional.empty(), depth,
                new BlockPos(site.chunk().getMinBlockX(), 0, site.chunk().getMinBlockZ()), true,
                Optional.of(Heightmap.Types.WORLD_SURFACE_WG), distance, PoolAliasLookup.EMPTY,
                JigsawStructure.DEFAULT_DIMENSION_PADDING, JigsawStructure.DEFAULT_LIQUID_SETTINGS);
    }

    /**
     * From policy version 3, pool pieces whose element is a FeaturePoolElement are dropped, so
     * bounds, validation and signature cover only the remaining pieces; earlier versions use the
     * stub's builder as is.
     */
    private static StructurePiecesBuilder draftPieces(Structure.GenerationStub position, int policyVersion) {
        StructurePiecesBuilder original = position.getPiecesBuilder();
        if (policyVersion < 3) {
            return original;
        }
        StructurePiecesBuilder bounded = new StructurePiecesBuilder();
        for (StructurePiece piece : original.build().pieces()) {
            if (piece instanceof PoolElementStructurePiece pool
                    && pool.getElement() instanceof FeaturePoolElement) {
                continue;
            }
            bounded.addPiece(piece);
        }
        return bounded;
    }

    /**
     * Every piece is cast to PoolElementStructurePiece, so any other piece type throws
     * ClassCastException. Box, position, rotation, ground level delta and element are joined per
     * piece in builder order, so reordered pieces give a different signature.
     */
    public static String signature(StructurePiecesBuilder pieces) {
        return pieces.build().pieces().stream().map(piece -> {
            PoolElementStructurePiece value = (PoolElementStructurePiece) piece;
            return String.valueOf(piece.getBoundingBox()) + ":" + value.getPosition() + ":"
                    + value.getRotation() + ":" + value.getGroundLevelDelta() + ":" + value.getElement();
        }).toList().toString();
    }

    /**
     * Entry point used at structure generation time for a site that planning already accepted.
     */
    public static Optional<Structure.GenerationStub> recreate(Structure.GenerationContext context,
                                                             VillageSiteSelector.Site site) {
        return new NativeVillageHeights((NoiseBasedChunkGenerator) context.chunkGenerator(),
                context.randomState(), context.heightAccessor())
                .withQueries(() -> recreateCached(context, site));
    }

    /**
     * Expects RESULTS to hold a choice for this capital; the stored depth and seed are redrafted
     * and must reproduce the planned pieces exactly, otherwise an IllegalStateException is thrown
     * rather than placing a different layout.
     */
    private static Optional<Structure.GenerationStub> recreateCached(Structure.GenerationContext context,
                                                                    VillageSiteSelector.Site site) {
        Result result = RESULTS.get(context.randomState());
        Choice choice = result.choices().get(site.capital().id());
        Structure.GenerationStub position = draft(context, site, choice.depth(), choice.layoutSeed()).orElseThrow();
        StructurePiecesBuilder pieces = draftPieces(position,
                ((EarthBiomeSource) context.biomeSource()).config().villages().policyVersion());
        if (!signature(pieces).equals(choice.signature())) {
            throw new IllegalStateException("Native capital layout changed after immutable planning: " + site.capital().id());
        }
        VillagePlacementDiagnostics.record(context.randomState(), site.capital().id(),
                "native_layout_validated_awaiting_commit");
        // The returned stub keeps the draft's position but carries the filtered pieces, so
        // FeaturePoolElement pieces dropped at planning are not placed either.
        return Optional.of(new Structure.GenerationStub(position.position(), Either.right(pieces)));
    }

    /**
     * Plans every group and assembles the full ordered plan: one site per national capital in
     * dataset order, then shared regional placeholders, then every regional group's sites. Starts
     * and planning seconds are summed across all groups.
     */
    static VillageSiteSelector.Plan build(Structure.GenerationContext base) {
        EarthBiomeSource source = (EarthBiomeSource) base.biomeSource();
        var sites = new HashMap<String, VillageSiteSelector.Site>();
        var starts = new HashMap<Long, VillageSiteSelector.Site>();
        double seconds = 0.0;
        for (Group group : groups(source)) {
            VillageSiteSelector.Plan plan = ensureGroup(base, group);
            plan.sites().forEach(site -> sites.put(site.capital().id(), site));
            starts.putAll(plan.starts());
            seconds += plan.seconds();
        }
        List<VillageSiteSelector.Site> ordered = new ArrayList<>();
        if (source.config().villages().enabled()) {
            // Every national capital belongs to exactly one group and each group plan adds a site
            // per member, so each lookup here finds a site.
            nationalCapitals(source.config()).forEach(capital -> ordered.add(sites.get(capital.id())));
        }
        if (source.config().villages().regional().enabled()) {
            RegionalIndex index = regionalIndex(source);
            ordered.addAll(index.sharedCapitals());
            // index.groups() includes inactive and uncovered regional groups, so their rejection
            // reasons also appear in the plan.
            for (Group group : index.groups()) {
                VillageSiteSelector.Plan plan = ensureGroup(base, group);
                ordered.addAll(plan.sites());
                starts.putAll(plan.starts());
                seconds += plan.seconds();
            }
        }
        return new VillageSiteSelector.Plan(List.copyOf(ordered), Map.copyOf(starts), seconds);
    }

    /**
     * Plans the capitals of one group in order. Within the group, occupied boxes and accepted
     * starts are shared, so later capitals must keep 8 blocks clear of earlier accepted ones.
     * Results are merged into RESULTS and STARTS only after every capital has been handled.
     */
    private static VillageSiteSelector.Plan buildCached(Structure.GenerationContext base, NativeVillageHeights heights,
                                                       List<CapitalLocation> capitals, CountryBoundary region,
                                                       List<Footprint> nationalReservations) {
        long began = System.nanoTime();
        EarthBiomeSource source = (EarthBiomeSource) base.biomeSource();
        GarsaVexConfig config = source.config();
        RandomState noise = base.randomState();
        CapitalDataset dataset = CapitalDataset.require(config.villages().datasetId());
        EarthGeoData data = EarthGeoData.require(config);
        VillageFootprintPolicy policy = VillageFootprintPolicy.atScale(config.scale());
        VillageStructureConflicts.Checker conflicts = new VillageStructureConflicts.Checker(base);
        List<VillageSiteSelector.Site> sites = new ArrayList<>();
        Map<Long, VillageSiteSelector.Site> starts = new LinkedHashMap<>();
        Map<String, Choice> choices = new HashMap<>();
        Map<String, Trace> traces = new LinkedHashMap<>();
        List<BoundingBox> occupied = new ArrayList<>();
        Map<String, Footprint> footprints = new HashMap<>();
        int policyVersion = config.villages().policyVersion();
        // A regional plan uses lower settlement thresholds in minimumSettlement and
        // acceptsDraftImmediately.
        boolean regional = region != null;
        for (CapitalLocation capital : capitals) {
            OptionalInt urbanRadius = policyVersion >= 4
                    ? CapitalUrbanSize.radius(capital.id(), config.scale(), policy) : OptionalInt.empty();
            // The reason is overwritten as a candidate passes each stage, so the last stage
            // reached is what gets reported.
            String reason = region == null ? "insufficient_country_land_space" : "insufficient_regional_land_space";
            int evaluated = 0;
            int suitable = 0;
            int attempts = 0;
            TreeMap<String, Integer> failures = new TreeMap<>();
            VillageSiteSelector.Site chosen = null;
            Choice choice = null;
            ValidDraft best = null;
            BlockCoordinate point = data.mapper().geoToBlock(capital.latitude(), capital.longitude());
            if (!capital.active()) {
                reason = "inactive_data_status: " + capital.note();
            } else if (!data.contains(point.blockX(), point.blockZ())
                    || data.coverage(point.x(), point.z()) < 1.0) {
                reason = "outside_geographic_coverage";
            } else {
                CountryBoundary country = dataset.country(capital.country_code());
                VillageSiteSelector.FreshwaterReserve freshwater = new VillageSiteSelector.FreshwaterReserve(config);
                // Chunk radii are rounded up and padded by one: 200 blocks give ceil(12.5) + 1 =
                // 14 chunks. The scan covers a (2rx + 1) × (2rz + 1) chunk rectangle, keeping
                // chunks that pass canonicalReserve and lie within the search radius in km.
                double blocks = config.villages().searchRadiusKm() * 1_000.0 / config.scale();
                int rz = (int) Math.ceil(blocks / 16.0) + 1;
                int rx = (int) Math.ceil(blocks / Math.max(0.12, Math.cos(Math.toRadians(capital.latitude()))) / 16.0) + 1;
                ArrayList<VillageSiteSelector.Site> candidates = new ArrayList<>();
                ChunkPos centre = new ChunkPos(Math.floorDiv(point.blockX(), 16), Math.floorDiv(point.blockZ(), 16));
                for (int dz = -rz; dz <= rz; dz++) {
                    for (int dx = -rx; dx <= rx; dx++) {
                        ChunkPos chunk = new ChunkPos(centre.x + dx, centre.z + dz);
                        if (!VillageSiteSelector.canonicalReserve(data, chunk.getMinBlockX(),
                                policy.reserveRadius() + 8)) {
                            continue;
                        }
                        GeoCoordinate geo = data.mapper().blockToGeo(chunk.getMinBlockX(), chunk.getMinBlockZ());
                        double distance = VillageSiteSelector.distanceKm(capital.latitude(), capital.longitude(),
                                geo.latitude(), geo.longitude());
                        if (distance <= config.villages().searchRadiusKm()) {
                            candidates.add(new VillageSiteSelector.Site(capital, chunk, "", distance, 0.0, ""));
                        }
                    }
                }
                // Nearest candidates are tried first; ties are broken by packed chunk position so
                // the order is deterministic.
                candidates.sort(Comparator.comparingDouble(VillageSiteSelector.Site::distanceKm)
                        .thenComparingLong(site -> site.chunk().toLong()));
                // The label lets the inner sampling and drafting loops abandon the current
                // candidate or end the whole search.
                search:
                for (VillageSiteSelector.Site candidate : candidates) {
                    evaluated++;
                    int x = candidate.chunk().getMinBlockX();
                    int z = candidate.chunk().getMinBlockZ();
                    // Coarse filter over the square from x - 32 to x + 33: it must lie inside the
                    // regional territory when there is one, be covered at two opposite corners, be
                    // land at the corner, and be inside the country and dry. The coast distance
                    // must be at least 32√2 + 2, about 47.3 blocks.
                    int reserve = 32;
                    if ((region != null && !VillageSiteSelector.territory(region, data, x - reserve, z - reserve,
                            x + reserve + 1, z + reserve + 1))
                            || data.coverage(x - reserve, z - reserve) < 1.0
                            || data.coverage(x + reserve, z + reserve) < 1.0
                            || !data.isLand(x, z) || data.signedCoastDistanceAtCell(x, z)
                            < Math.sqrt(2.0) * reserve + 2.0
                            || !VillageSiteSelector.territory(country, data, x - reserve, z - reserve,
                            x + reserve + 1, z + reserve + 1)
                            || !freshwater.dry(x, z, reserve)) {
                        continue;
                    }
                    reason = "unsuitable_natural_terrain_or_biome";
                    double lo = Double.POSITIVE_INFINITY;
                    double hi = Double.NEGATIVE_INFINITY;
                    double slope = 0.0;
                    // A 5 × 5 grid spaced reserve / 2 = 16 blocks and spanning ±32 blocks
                    // estimates height as seaLevel + 10 × initial density at sea level. Any sample
                    // below seaLevel + 2 rejects the candidate.
                    double[][] proxy = new double[5][5];
                    for (int iz = 0; iz < 5; iz++) {
                        for (int ix = 0; ix < 5; ix++) {
                            int bx = x + (ix - 2) * reserve / 2;
                            int bz = z + (iz - 2) * reserve / 2;
                            double h = config.seaLevel() + 10.0 * noise.router()
                                    .initialDensityWithoutJaggedness()
                                    .compute(new DensityFunction.SinglePointContext(bx, config.seaLevel(), bz));
                            if (h < config.seaLevel() + 2) {
                                continue search;
                            }
                            proxy[iz][ix] = h;
                            lo = Math.min(lo, h);
                            hi = Math.max(hi, h);
                            // Slope is the steepest step between grid neighbours divided by 16:
                            // samples of 70 and 74 give 0.25, which passes, while 70 and 75 give
                            // 0.3125, which fails.
                            if (ix > 0) {
                                slope = Math.max(slope, Math.abs(h - proxy[iz][ix - 1]) / (reserve / 2.0));
                            }
                            if (iz > 0) {
                                slope = Math.max(slope, Math.abs(h - proxy[iz - 1][ix]) / (reserve / 2.0));
                            }
                        }
                    }
                    // Rejects relief over 16 blocks, slope over 0.28, or any sample higher than
                    // 125 in absolute terms.
                    if (hi - lo > 16.0 || slope > 0.28 || hi > 125.0) {
                        continue;
                    }
                    // A 3 × 3 check at 16-block spacing: every ocean floor height must be at or
                    // above sea level and equal to the surface height (nothing above it), with all
                    // heights within 10 blocks.
                    int nl = Integer.MAX_VALUE;
                    int nh = Integer.MIN_VALUE;
                    for (int iz = -1; iz <= 1; iz++) {
                        for (int ix = -1; ix <= 1; ix++) {
                            int bx = x + ix * 16;
                            int bz = z + iz * 16;
                            int h = heights.sparseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG) - 1;
                            if (h < config.seaLevel() || heights.sparseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG) - 1 > h) {
                                continue search;
                            }
                            nl = Math.min(nl, h);
                            nh = Math.max(nh, h);
                            if (nh - nl > 10) {
                                continue search;
                            }
                        }
                    }
                    // The biome is sampled at quart coordinates x / 4 and z / 4 with quart y 18; a
                    // biome that maps to no village style skips the candidate.
                    String biome = source.getNoiseBiome(Math.floorDiv(x, 4), 18, Math.floorDiv(z, 4), noise.sampler())
                            .unwrapKey()
                            .orElseThrow()
                            .location()
                            .getPath();
                    String style = VillageBiomeSelector.style(biome);
                    if (style.isEmpty()) {
                        continue;
                    }
                    // Counts candidates that reach drafting; this is the count MAX_SITES limits.
                    suitable++;
                    VillageSiteSelector.Site site = new VillageSiteSelector.Site(capital, candidate.chunk(), style,
                            candidate.distanceKm(), hi - lo, "native_layout_validated_awaiting_commit");
                    // The default depth is at most 3, raised to policy.depth() when the area is
                    // large: relief within 6, slope within 0.12, coast and country clear of
                    // reserveRadius, and a 3 × 3 sparse check at maxDistance / 2 spacing that is
                    // dry and within 4 blocks.
                    int preferredDepth = Math.min(3, policy.depth());
                    int broad = policy.reserveRadius();
                    boolean largeArea = hi - lo <= 6.0
                            && slope <= 0.12
                            && data.signedCoastDistanceAtCell(x, z) >= Math.sqrt(2.0) * broad + 2.0
                            && VillageSiteSelector.territory(country, data, x - broad, z - broad,
                            x + broad + 1, z + broad + 1);
                    if (largeArea) {
                        int low = Integer.MAX_VALUE;
                        int high = Integer.MIN_VALUE;
                        // The loop conditions stop sampling as soon as one point fails.
                        for (int iz = -1; iz <= 1 && largeArea; iz++) {
                            for (int ix = -1; ix <= 1 && largeArea; ix++) {
                                int bx = x + ix * policy.maxDistance() / 2;
                                int bz = z + iz * policy.maxDistance() / 2;
                                int h = heights.sparseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG) - 1;
                                low = Math.min(low, h);
                                high = Math.max(high, h);
                                largeArea = h >= config.seaLevel() && high - low <= 4
                                        && heights.sparseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG) - 1 == h;
                            }
                        }
                        if (largeArea) {
                            preferredDepth = policy.depth();
                        }
                    }
                    // Version 3 replaces the depth with 5 for large areas and 4 otherwise; a known
                    // urban radius (version 4) then takes precedence.
                    if (policyVersion >= 3) {
                        preferredDepth = largeArea ? 5 : 4;
                    }
                    if (urbanRadius.isPresent()) {
                        preferredDepth = CapitalUrbanSize.preferredDepth(urbanRadius.getAsInt(), largeArea);
                    }
                    // From version 3 only two depths are tried: preferred 5 tries 5 and 4,
                    // preferred 4 tries 4 and 3, and never below MIN_DEPTH. That gives 2 ×
                    // LAYOUTS_PER_DEPTH = 4 drafts per candidate. Earlier versions descend all the
                    // way to MIN_DEPTH.
                    int minimumDepth = policyVersion >= 3 ? Math.max(MIN_DEPTH, preferredDepth - 2 + 1) : MIN_DEPTH;
                    for (int depth = preferredDepth; depth >= minimumDepth; depth--) {
                        for (int attempt = 0; attempt < LAYOUTS_PER_DEPTH; attempt++) {
                            attempts++;
                            // The seed depends only on capital and attempt, so every candidate and
                            // depth reuses the same seed sequence.
                            long salt = layoutSeed(base.seed(), capital.id(), attempt);
                            Optional<Structure.GenerationStub> position = draft(base, site, depth, salt);
                            String rejected = "native_empty_layout";
                            if (position.isPresent()) {
                                BlockPos anchor = position.get().position();
                                GeoCoordinate geo = data.mapper().blockToGeo(anchor.getX(), anchor.getZ());
                                double distance = VillageSiteSelector.distanceKm(capital.latitude(),
                                        capital.longitude(), geo.latitude(), geo.longitude());
                                // Looks up garsavex:capital_<style>, whose biome set decides
                                // whether the anchor's biome is acceptable.
                                Structure nativeStructure = base.registryAccess()
                                        .registryOrThrow(Registries.STRUCTURE)
                                        .get(ResourceLocation.fromNamespaceAndPath("garsavex", "capital_" + style));
                                Holder<Biome> biomeAtRoot =
                                        source.getNoiseBiome(Math.floorDiv(anchor.getX(), 4),
                                                Math.floorDiv(anchor.getY(), 4),
                                                Math.floorDiv(anchor.getZ(), 4), noise.sampler());
                                // Checks run in order (search radius, root biome, boundaries,
                                // terrain, functionality, settlement size, group overlap, national
                                // reservations, structure conflicts), and an empty string means
                                // the draft passed every check so far.
                                if (distance > config.villages().searchRadiusKm()) {
                                    rejected = "native_anchor_outside_search_radius";
                                } else if (!nativeStructure.biomes().contains(biomeAtRoot)) {
                                    rejected = "native_root_biome";
                                } else {
                                    StructurePiecesBuilder pieces = draftPieces(position.get(), policyVersion);
                                    // box is null when filtering left no pieces; the boundary
                                    // checks are then skipped.
                                    BoundingBox box = pieces.build().pieces().isEmpty()
                                            ? null : pieces.getBoundingBox();
                                    // Boundary checks apply only to regional plans; reservedInside
                                    // pads the box by 8 blocks.
                                    if (region != null && box != null && !reservedInside(region, data, box)) {
                                        rejected = "native_reservation_crosses_regional_boundary";
                                    } else if (region != null && box != null
                                            && !reservedInside(country, data, box)) {
                                        rejected = "native_reservation_crosses_country_boundary";
                                    } else {
                                        rejected = VillageTerrainValidator.validate(base, site, pieces, heights);
                                    }
                                    NativeVillageFunctionality.Layout layout = null;
                                    if (rejected.isEmpty()) {
                                        layout = NativeVillageFunctionality.inspect(base, pieces);
                                        if (!layout.viable()) {
                                            rejected = "native_layout_missing_housing_or_worksite";
                                        } else if (policyVersion >= 3
                                                && !minimumSettlement(layout, regional)) {
                                            rejected = "native_settlement_too_few_useful_buildings";
                                        }
                                    }
                                    // Rejects a start chunk already taken by an earlier capital of
                                    // this group, or a box within 8 blocks of one already
                                    // accepted.
                                    if (rejected.isEmpty() && (starts.containsKey(site.chunk().toLong())
                                            || occupied.stream().anyMatch(b -> horizontalOverlap(
                                            b, pieces.getBoundingBox(), 8)))) {
                                        rejected = "intersection_with_accepted_capital";
                                    }
                                    // For national groups this list is empty, so the check never
                                    // rejects.
                                    if (rejected.isEmpty() && nationalReservations.stream().anyMatch(
                                            reservation -> reservation.conflictsWith(box, site.chunk()))) {
                                        rejected = "intersection_with_accepted_national_capital";
                                    }
                                    if (rejected.isEmpty()) {
                                        rejected = conflicts.check(pieces);
                                    }
                                    if (rejected.isEmpty()) {
                                        Objects.requireNonNull(layout);
                                        // The best draft is kept across candidates, depths and
                                        // attempts; without immediate acceptance the search keeps
                                        // looking for a better draft until candidates or the
                                        // MAX_SITES budget run out.
                                        if (prefersDraft(best == null ? null : best.layout(), layout)) {
                                            Choice validated = new Choice(depth, attempt, salt, anchor.getX(),
                                                    anchor.getZ(), distance, signature(pieces));
                                            best = new ValidDraft(site, validated, box, layout);
                                        }
                                        if (acceptsDraftImmediately(policyVersion, layout, regional, urbanRadius)) {
                                            break search;
                                        }
                                    }
                                }
                            }
                            // Each failed draft is tallied by reason in a TreeMap, which keeps
                            // trace keys sorted.
                            if (!rejected.isEmpty()) {
                                reason = "rejected: " + rejected;
                                failures.merge(rejected, 1, Integer::sum);
                            }
                        }
                    }
                    // The budget is checked after all drafts of the current candidate have run.
                    if (suitable >= MAX_SITES) {
                        break;
                    }
                }
            }
            String size = null;
            Integer residences = null;
            Integer useful = null;
            // From version 3 the accepted draft is labelled standard when it meets the
            // immediate-acceptance thresholds and terrain_constrained otherwise.
            if (best != null) {
                VillageSiteSelector.Site site = best.site();
                if (policyVersion >= 3) {
                    residences = best.layout().residences();
                    useful = best.layout().usefulBuildings();
                    size = acceptsDraftImmediately(policyVersion, best.layout(), regional, urbanRadius)
                            ? "standard" : "terrain_constrained";
                    chosen = new VillageSiteSelector.Site(site.capital(), site.chunk(), site.style(),
                            site.distanceKm(), site.relief(), "native_" + size + "_layout_validated_awaiting_commit");
                } else {
                    chosen = site;
                }
                choice = best.choice();
                // Recording the box and start here makes later capitals in this same group avoid
                // this one.
                occupied.add(best.bounds());
                starts.put(chosen.chunk().toLong(), chosen);
                choices.put(capital.id(), choice);
                // Footprints are kept only when regional villages are enabled, since only regional
                // planning reads them.
                if (config.villages().regional().enabled()) {
                    footprints.put(capital.id(), new Footprint(best.bounds(), chosen.chunk()));
                }
            } else {
                // With no drafts at all, the reason stays at the last coarse stage reached;
                // otherwise it names why drafting ended together with the failure tally.
                if (attempts > 0) {
                    reason = (suitable >= MAX_SITES ? "retry_budget_exhausted"
                            : "all_qualifying_layouts_rejected") + ": " + failures;
                }
                chosen = new VillageSiteSelector.Site(capital, null, "", 0.0, 0.0, reason);
            }
            traces.put(capital.id(), new Trace(evaluated, suitable, attempts, Map.copyOf(failures),
                    choice, size, residences, useful));
            sites.add(chosen);
            GarsaVex.LOGGER.info("Capital policy {}: scale={} {} candidates={} sites={} drafts={} {}",
                    policyVersion, config.scale(), capital.capital(), evaluated, suitable, attempts, chosen.reason());
        }
        // Later group plans are merged over earlier ones under the RESULTS lock, replacing entries
        // with the same capital id; new immutable maps are built so a Result already handed out
        // never changes.
        synchronized (RESULTS) {
            Result before = RESULTS.get(noise);
            if (before != null) {
                HashMap<String, Choice> mergedChoices = new HashMap<>(before.choices());
                mergedChoices.putAll(choices);
                choices = mergedChoices;
                LinkedHashMap<String, Trace> mergedTraces = new LinkedHashMap<>(before.traces());
                mergedTraces.putAll(traces);
                traces = mergedTraces;
                HashMap<String, Footprint> mergedFootprints = new HashMap<>(before.footprints());
                mergedFootprints.putAll(footprints);
                footprints = mergedFootprints;
            }
            RESULTS.put(noise, new Result(Map.copyOf(choices), Map.copyOf(traces), Map.copyOf(footprints)));
        }
        // Starts from this group are added to the per-RandomState map; the group plan returns only
        // its own starts.
        synchronized (STARTS) {
            STARTS.computeIfAbsent(noise, ignored -> new HashMap<>()).putAll(starts);
        }
        double seconds = (System.nanoTime() - began) / 1_000_000_000.0;
        GarsaVex.LOGGER.info("Validated capital plan: scale={} accepted={} seconds={}",
                config.scale(), starts.size(), seconds);
        return new VillageSiteSelector.Plan(List.copyOf(sites), Map.copyOf(starts), seconds);
    }

    /**
     * More residences wins; on a tie more useful buildings wins; on a further tie only strictly
     * more workstations wins, so a full tie keeps the earlier draft. A null previous always loses.
     */
    static boolean prefersDraft(NativeVillageFunctionality.Layout previous,
                                NativeVillageFunctionality.Layout draft) {
        if (previous == null || draft.residences() != previous.residences()) {
            return previous == null || draft.residences() > previous.residences();
        }
        if (draft.usefulBuildings() != previous.usefulBuildings()) {
            return draft.usefulBuildings() > previous.usefulBuildings();
        }
        return draft.workstations() > previous.workstations();
    }

    /**
     * National drafts need at least 4 residences and 5 useful buildings, regional drafts at least
     * 3 and 4.
     */
    static boolean minimumSettlement(NativeVillageFunctionality.Layout draft, boolean regional) {
        return draft.residences() >= (regional ? 3 : 4)
                && draft.usefulBuildings() >= (regional ? 4 : 5);
    }

    /**
     * Overload without an urban radius, so no extra homes are required.
     */
    static boolean acceptsDraftImmediately(int policyVersion,
                                          NativeVillageFunctionality.Layout draft,
                                          boolean regional) {
        return acceptsDraftImmediately(policyVersion, draft, regional, OptionalInt.empty());
    }

    /**
     * Before version 3 every passing draft is accepted at once. Otherwise national drafts need 8
     * residences and 12 useful buildings, regional drafts 5 and 8, and two more of each when the
     * urban radius exceeds 52: a national capital of radius 60 needs 10 and 14.
     */
    private static boolean acceptsDraftImmediately(int policyVersion,
                                                  NativeVillageFunctionality.Layout draft,
                                                  boolean regional, OptionalInt urbanRadius) {
        int additionalHomes = urbanRadius.orElse(0) > 52 ? 2 : 0;
        return policyVersion < 3
                || draft.residences() >= (regional ? 5 : 8) + additionalHomes
                && draft.usefulBuildings() >= (regional ? 8 : 12) + additionalHomes;
    }

    /**
     * Pads the box by 8 blocks on every side; the upper bounds are passed one past the padded
     * maximum, matching how prepareChunk passes blockX + 1 for a single block.
     */
    private static boolean reservedInside(CountryBoundary boundary, EarthGeoData data, BoundingBox box) {
        return VillageSiteSelector.territory(boundary, data, box.minX() - 8,
                box.minZ() - 8,
                box.maxX() + 9,
                box.maxZ() + 9);
    }

    /**
     * Inclusive with a margin: boxes whose edges are up to gap blocks apart still count as
     * overlapping.
     */
    private static boolean horizontalOverlap(BoundingBox a, BoundingBox b, int gap) {
        return a.minX() - gap <= b.maxX() && a.maxX() + gap >= b.minX()
                && a.minZ() - gap <= b.maxZ() && a.maxZ() + gap >= b.minZ();
    }
}
