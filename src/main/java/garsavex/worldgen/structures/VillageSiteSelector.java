/*
 * Turns a capital dataset into one village Site per capital and caches the resulting Plan per
 * noise state and config. plan() builds the plan itself unless the native planner is configured,
 * in which case prepare() must already have cached it. build() also needs bind() to have
 * registered a chunk generator for the same RandomState before any candidate reaches the heightmap
 * checks. For each active, covered capital, build() ranks nearby chunks by great-circle distance
 * and keeps the first that passes coverage, land, coast, freshwater, territory, terrain,
 * heightmap, biome and spacing checks; planned sites also go into the starts map under their chunk
 * long.
 */
package garsavex.worldgen.structures;

import garsavex.GarsaVex;
import garsavex.config.GarsaVexConfig;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.boundary.EarthCylinderLayout;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Deterministically resolves capital records into village sites before chunk placement. */
public final class VillageSiteSelector {
    /**
     * A null chunk means no site was planned, and reason then holds the stage that failed; relief
     * is the max minus min estimated terrain height over the reserve.
     */
    public record Site(CapitalLocation capital, ChunkPos chunk, String style,
                       double distanceKm, double relief, String reason) {
        public boolean planned() { return chunk != null; }
    }

    /**
     * Keys of starts are ChunkPos.toLong() of planned chunks; seconds is the build time, zero for
     * disabled plans.
     */
    public record Plan(List<Site> sites, Map<Long, Site> starts, double seconds) {}

    /**
     * Weak keys let a plan go once its RandomState is unreachable; the inner map holds one plan
     * per config, and callers lock on it while computing.
     */
    private static final Map<RandomState, Map<GarsaVexConfig, Plan>> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RandomState, ChunkGenerator> GENERATORS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VillageSiteSelector() {}

    /**
     * Must run before build() reaches a candidate that passes the terrain screen, or build()
     * throws.
     */
    public static void bind(RandomState noise, ChunkGenerator generator) { GENERATORS.put(noise, generator); }

    public static Plan plan(EarthBiomeSource source, RandomState noise) {
        // A disabled plan is returned fresh each call and never cached.
        if (!source.config().villages().newCapitalStartsEnabled()) return new Plan(List.of(), Map.of(), 0.0);
        var plans = PLANS.computeIfAbsent(noise, key -> new HashMap<>());
        synchronized (plans) {
            return plans.computeIfAbsent(source.config(), config -> {
                // With the native planner, only prepare() fills this entry, so reaching here means
                // prepare() was not called first; the exception leaves no entry behind.
                if (config.villages().usesNativePlanner())
                    throw new IllegalStateException("Native capital context has not been prepared");
                return build(source, noise);
            });
        }
    }

    /** Builds and caches the native planner's plan for this context when that planner is configured. */
    public static void prepare(Structure.GenerationContext context) {
        if (!(context.biomeSource() instanceof EarthBiomeSource source)
                || !source.config().villages().newCapitalStartsEnabled()
                || !source.config().villages().usesNativePlanner()) return;
        var plans = PLANS.computeIfAbsent(context.randomState(), key -> new HashMap<>());
        synchronized (plans) {
            plans.computeIfAbsent(source.config(), ignored -> NaturalVillagePlanner.build(context));
        }
    }

    /**
     * Haversine distance with 12742 km as Earth's diameter: one degree of latitude gives hav ≈
     * 7.615e-5 and about 111.2 km; the min clamps rounding above 1, which would make asin return
     * NaN.
     */
    public static double distanceKm(double lat0, double lon0, double lat, double lon) {
        double dlat = Math.toRadians(lat - lat0);
        double dlon = Math.toRadians(lon - lon0);
        double hav = Math.pow(Math.sin(dlat / 2), 2)
                + Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat))
                * Math.pow(Math.sin(dlon / 2), 2);
        return 12742.0 * Math.asin(Math.sqrt(Math.min(1.0, hav)));
    }

    /** The reserve rectangle must lie within the country boundary. */
    public static boolean territory(CountryBoundary boundary, EarthGeoData data, int x0, int z0, int x1, int z1) {
        GeoCoordinate nw = data.mapper().blockToGeo(x0, z0);
        GeoCoordinate se = data.mapper().blockToGeo(x1, z1);
        double east = se.longitude();
        // When the reserve crosses the cylinder's wrap seam, the east edge maps to a smaller
        // longitude than the west edge, so 360 is added to keep east greater than west.
        if (data.cylinder() != null && east <= nw.longitude() && x1 > x0) east += 360.0;
        return boundary.containsRectangle(nw.longitude(), se.latitude(), east, nw.latitude());
    }

    /** Without a cylinder any position is valid; otherwise the reserve must stay within the cylinder's block range. */
    static boolean canonicalReserve(EarthGeoData data, int x, int reserve) {
        EarthCylinderLayout cylinder = data.cylinder();
        // With a cylinder, the reserve's west edge may touch minBlockX, but its east edge must
        // stay strictly below maxBlockX.
        return cylinder == null || x - reserve >= cylinder.minBlockX()
                && x + reserve < cylinder.maxBlockX();
    }

    private static Plan build(EarthBiomeSource source, RandomState noise) {
        long started = System.nanoTime();
        GarsaVexConfig config = source.config();
        // Unlike the disabled case in plan(), this empty plan is cached, because build() runs
        // inside computeIfAbsent.
        if (!config.villages().enabled()) return new Plan(List.of(), Map.of(), 0.0);

        CapitalDataset dataset = CapitalDataset.require(config.villages().datasetId());
        EarthGeoData data = EarthGeoData.require(config);
        VillageFootprintPolicy policy = VillageFootprintPolicy.atScale(config.scale());
        ArrayList<Site> sites = new ArrayList<>();
        LinkedHashMap<Long, Site> starts = new LinkedHashMap<>();
        int reserve = policy.reserveRadius();
        for (CapitalLocation capital : dataset.capitals()) {
            BlockCoordinate point = data.mapper().geoToBlock(capital.latitude(), capital.longitude());
            if (!capital.active()) {
                sites.add(new Site(capital, null, "", 0, 0, "inactive_data_status: " + capital.note()));
                continue;
            }
            // The capital's own position must have full coverage; partial coverage counts as
            // outside.
            if (!data.contains(point.blockX(), point.blockZ()) || data.coverage(point.x(), point.z()) < 1.0) {
                sites.add(new Site(capital, null, "", 0, 0, "outside_geographic_coverage"));
                continue;
            }

            // Kilometres to blocks at scale metres per block: 50 km at scale 100 gives 500 blocks,
            // so rz = ceil(31.25) + 1 = 33 chunks.
            double blocks = config.villages().searchRadiusKm() * 1000.0 / config.scale();
            int rz = (int) Math.ceil(blocks / 16.0) + 1;
            // The east-west range is widened by 1/cos(latitude), which is 64 chunks at 60° for the
            // same 500 blocks; the 0.12 floor caps the widening near the poles, and the exact
            // distance test below trims the box corners.
            int rx = (int) Math.ceil(blocks / Math.max(0.12, Math.cos(Math.toRadians(capital.latitude()))) / 16.0) + 1;
            ArrayList<Site> candidates = new ArrayList<>();
            ChunkPos centre = new ChunkPos(Math.floorDiv(point.blockX(), 16), Math.floorDiv(point.blockZ(), 16));
            for (int dz = -rz; dz <= rz; dz++) for (int dx = -rx; dx <= rx; dx++) {
                ChunkPos chunk = new ChunkPos(centre.x + dx, centre.z + dz);
                if (!canonicalReserve(data, chunk.getMinBlockX(), reserve)) continue;
                // Distance is measured to each chunk's north-west corner block, not its centre.
                GeoCoordinate geo = data.mapper().blockToGeo(chunk.getMinBlockX(), chunk.getMinBlockZ());
                double distance = distanceKm(capital.latitude(), capital.longitude(), geo.latitude(), geo.longitude());
                if (distance <= config.villages().searchRadiusKm())
                    candidates.add(new Site(capital, chunk, "", distance, 0, ""));
            }
            // Ties in distance are broken by chunk long, so the order and the chosen site never
            // depend on iteration order.
            candidates.sort(Comparator.comparingDouble(Site::distanceKm)
                    .thenComparingLong(site -> site.chunk().toLong()));

            // reason keeps the last stage any candidate reached, so a capital whose candidates all
            // fail geography reports land space, one that got past territory reports terrain, and
            // proximity applies only if that was the final rejection.
            String reason = "insufficient_country_land_space";
            Site chosen = null;
            for (Site candidate : candidates) {
                int x = candidate.chunk().getMinBlockX();
                int z = candidate.chunk().getMinBlockZ();
                // Only the reserve's north-west and south-east corners are checked for coverage.
                if (data.coverage(x - reserve, z - reserve) < 1.0
                        || data.coverage(x + reserve, z + reserve) < 1.0) continue;
                if (!data.isLand(x, z)) continue;
                // sqrt(2) * reserve is the reserve square's half-diagonal, so the whole square
                // stays at least 2 blocks inland; reserve 48 needs a signed distance of about
                // 69.9.
                if (data.getSignedCoastDistance(x + 0.5, z + 0.5) < Math.sqrt(2.0) * reserve + 2.0) continue;
                if (!freshwaterDry(config, x, z, reserve)) continue;
                if (!territory(dataset.country(capital.country_code()), data,
                        x - reserve, z - reserve, x + reserve + 1, z + reserve + 1)) continue;
                reason = "unsuitable_natural_terrain_or_biome";
                double min = Double.POSITIVE_INFINITY;
                double max = Double.NEGATIVE_INFINITY;
                double maxSlope = 0.0;
                double[][] heights = new double[5][5];
                boolean wet = false;
                for (int iz = 0; iz < 5; iz++) for (int ix = 0; ix < 5; ix++) {
                    // A 5 by 5 grid spaced at reserve/2 with integer division; reserve 48 samples
                    // offsets -48, -24, 0, 24 and 48.
                    int bx = x + (ix - 2) * reserve / 2;
                    int bz = z + (iz - 2) * reserve / 2;
                    // A quick height estimate from density at sea level, scaled by 10, used to
                    // reject ground before the costlier generator heightmaps.
                    double height = config.seaLevel() + 10.0 * noise.router().initialDensityWithoutJaggedness()
                            .compute(new DensityFunction.SinglePointContext(bx, config.seaLevel(), bz));
                    heights[iz][ix] = height;
                    min = Math.min(min, height);
                    max = Math.max(max, height);
                    wet |= height < config.seaLevel() + 2;
                    // Slope is the height step between grid neighbours divided by their spacing.
                    if (ix > 0) maxSlope = Math.max(maxSlope, Math.abs(height - heights[iz][ix - 1]) / (reserve / 2.0));
                    if (iz > 0) maxSlope = Math.max(maxSlope, Math.abs(height - heights[iz - 1][ix]) / (reserve / 2.0));
                }
                // A candidate is rejected if any sample is within 2 of sea level, relief exceeds
                // 16, slope exceeds 0.28, or any sample is above 125.
                if (wet || max - min > 16.0 || maxSlope > 0.28 || max > 125.0) continue;
                ChunkGenerator generator = GENERATORS.get(noise);
                if (generator == null) throw new IllegalStateException("Capital planner has no native generator context");
                // Heightmaps are queried for a column from y -64 with a height of 384.
                LevelHeightAccessor limits = LevelHeightAccessor.create(-64, 384);
                int nl = Integer.MAX_VALUE;
                int nh = Integer.MIN_VALUE;
                boolean invalid = false;
                for (int iz = -1; iz <= 1; iz++) for (int ix = -1; ix <= 1; ix++) {
                    int bx = x + ix * policy.maxDistance() / 2;
                    int bz = z + iz * policy.maxDistance() / 2;
                    // The minus 1 turns the first free y from getBaseHeight into the top occupied
                    // block.
                    int h = generator.getBaseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG, limits, noise) - 1;
                    int wh = generator.getBaseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG, limits, noise) - 1;
                    nl = Math.min(nl, h);
                    nh = Math.max(nh, h);
                    // A point fails if the ocean floor is below sea level or the world surface
                    // sits above the ocean floor, as happens where water covers the ground.
                    invalid |= h < config.seaLevel() || wh > h;
                }
                if (invalid || nh - nl > 10) continue;
                // Quart coordinates: x and z are divided by 4, and quart y 18 is block y 72.
                String biome = source.getNoiseBiome(Math.floorDiv(x, 4), 18, Math.floorDiv(z, 4), noise.sampler())
                        .unwrapKey().orElseThrow().location().getPath();
                String style = VillageBiomeSelector.style(biome);
                // An empty style means the biome has no village style, so the candidate is
                // skipped.
                if (style.isEmpty()) continue;
                // Capitals earlier in the dataset win: a later site is blocked when it lies within
                // 2 * reserve + 16 blocks of a prior start on both axes.
                boolean conflict = starts.values().stream().anyMatch(site ->
                        Math.abs(site.chunk().getMinBlockX() - x) < 2 * reserve + 16
                                && Math.abs(site.chunk().getMinBlockZ() - z) < 2 * reserve + 16);
                if (conflict) { reason = "proximity_to_prior_capital"; continue; }
                chosen = new Site(capital, candidate.chunk(), style, candidate.distanceKm(), max - min,
                        "pending_native_validation");
                break;
            }
            if (chosen == null) chosen = new Site(capital, null, "", 0, 0, reason);
            else starts.put(chosen.chunk().toLong(), chosen);
            sites.add(chosen);
        }
        double seconds = (System.nanoTime() - started) / 1.0e9;
        GarsaVex.LOGGER.info("Capital plan: scale={}, sites={}, planned={}, seconds={}",
                config.scale(), sites.size(), starts.size(), seconds);
        return new Plan(List.copyOf(sites), Map.copyOf(starts), seconds);
    }

    /** Samples the geographic hydrology on a 4-block grid over the reserve. */
    static boolean freshwaterDry(GarsaVexConfig config, int x, int z, int reserve) {
        // Older biome versions skip the hydrology check entirely.
        if (config.biomeVersion() < 11) return true;
        GeographicHydrology data = GeographicHydrology.require(config.hydrologyId(), config.scale());
        // Samples begin at the reserve's north-west corner and step by 4, so the far edge is
        // sampled only when 2 * reserve is a multiple of 4.
        for (int bz = z - reserve; bz <= z + reserve; bz += 4)
            for (int bx = x - reserve; bx <= x + reserve; bx += 4)
                if (data.sample(config, bx, bz).influenced()) return false;
        return true;
    }

    /** Caches hydrology samples (1 = dry, 2 = influenced) across repeated reserve checks. */
    static final class FreshwaterReserve {
        private final GarsaVexConfig config;
        /**
         * Keys pack block coordinates with ChunkPos.asLong; a missing key reads as 0, so the
         * stored values start at 1.
         */
        private final Long2ByteOpenHashMap sampled = new Long2ByteOpenHashMap();
        private GeographicHydrology hydrology;

        FreshwaterReserve(GarsaVexConfig config) { this.config = config; }

        boolean dry(int x, int z, int reserve) {
            if (config.biomeVersion() < 11) return true;
            // Hydrology is looked up once per instance, on first use.
            if (hydrology == null)
                hydrology = GeographicHydrology.require(config.hydrologyId(), config.scale());
            for (int bz = z - reserve; bz <= z + reserve; bz += 4)
                for (int bx = x - reserve; bx <= x + reserve; bx += 4) {
                    long key = ChunkPos.asLong(bx, bz);
                    byte value = sampled.get(key);
                    if (value == 0) {
                        value = (byte) (hydrology.sample(config, bx, bz).influenced() ? 2 : 1);
                        sampled.put(key, value);
                    }
                    if (value == 2) return false;
                }
            return true;
        }
    }
}
