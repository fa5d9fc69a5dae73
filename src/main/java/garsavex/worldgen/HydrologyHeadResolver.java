/*
 * Adjusts hydrology samples so that each column's water head and shore distance agree with the
 * terrain. Feature heads are pulled toward a capacity surface, interpolated between anchor
 * heights; each anchor averages wet land surfaces around a point on an 8-block grid. Shore
 * distance is then clamped by a tanh of how far the lowest nearby surface lies above the head.
 * resolveInland builds on resolve: it blends in a correction away from the coast and keeps a wet
 * result only if its own bed and its wet neighbours' planned beds fit the intended terrain.
 * Anchors live in one shared, synchronised map; column results live in per-thread LRU caches keyed
 * by packed coordinates.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.util.MathUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.LinkedHashMap;

/**
 * Resolves the free-surface head of hydrology columns against the surrounding terrain.
 */
final class HydrologyHeadResolver {
    /**
     * Anchors sit every GRID blocks, and each one samples a (2·RADIUS+1)² = 17×17 block square.
     */
    private static final int GRID = 8;
    private static final int RADIUS = 8;

    /**
     * Entry limit for each of the two per-thread column caches.
     */
    private static final int COLUMN_CACHE_LIMIT = 4096;

    /**
     * The input is kept so that a cached result is reused only when the same raw sample comes in
     * again.
     */
    private record Column(GeographicHydrology.Sample input, GeographicHydrology.Sample result) {}

    private static final class LocalColumns {
        final Long2ObjectLinkedOpenHashMap<Column> legacy =
                new Long2ObjectLinkedOpenHashMap<>(256);
        final Long2ObjectLinkedOpenHashMap<Column> inland =
                new Long2ObjectLinkedOpenHashMap<>(256);
    }

    private final HydrologyTerrainContext terrain;
    private final GarsaVexConfig config;
    private final GeographicHydrology guide;
    private final EarthGeoData geography;
    /**
     * Access-ordered (third argument true), so the first key is the least recently used one;
     * anchor trims the map to 512 entries.
     */
    private final LinkedHashMap<Long, Double> anchors = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Per-thread caches, so column lookups need no locking.
     */
    private final ThreadLocal<LocalColumns> columns =
            ThreadLocal.withInitial(LocalColumns::new);

    HydrologyHeadResolver(HydrologyTerrainContext terrain, GarsaVexConfig config) {
        this.terrain = terrain;
        this.config = config;
        this.guide = GeographicHydrology.require(config.hydrologyId(), config.scale());
        this.geography = EarthGeoData.require(config);
    }

    /**
     * The heavy sampling runs outside the lock, so two threads may compute the same anchor.
     * Weights form a tent shape: 81 at the centre and 1 at each corner (dx = dz = ±8).
     */
    private double anchor(int gx, int gz) {
        // Packs gx into the high 32 bits and gz into the low 32 bits; columnKey does the same for
        // block coordinates.
        long key = ((long) gx << 32) ^ (gz & 0xffffffffL);
        synchronized (anchors) {
            Double cached = anchors.get(key);
            if (cached != null) return cached;
        }
        double height = 0.0;
        double weight = 0.0;
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                int x = gx * GRID + dx;
                int z = gz * GRID + dz;
                if (!geography.contains(x, z) || !geography.isLand(x, z)) continue;
                if (!guide.sample(config, x, z).water()) continue;
                int surface = terrain.surfaceFirstAir(x, z);
                // Only wet land points whose surface is at or above sea level count toward the
                // average.
                if (surface < config.seaLevel()) continue;
                int w = (RADIUS + 1 - Math.abs(dx)) * (RADIUS + 1 - Math.abs(dz));
                height += w * surface;
                weight += w;
            }
        }
        // If no point qualifies, all 289 surfaces are averaged with a total weight of 81² = 6561,
        // so the division below never divides by zero.
        if (weight == 0.0) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                    int w = (RADIUS + 1 - Math.abs(dx)) * (RADIUS + 1 - Math.abs(dz));
                    height += w * terrain.surfaceFirstAir(gx * GRID + dx, gz * GRID + dz);
                    weight += w;
                }
            }
        }
        height /= weight;
        // Evicts least-recently-used anchors after inserting.
        synchronized (anchors) {
            anchors.put(key, height);
            while (anchors.size() > 512) anchors.remove(anchors.keySet().iterator().next());
        }
        return height;
    }

    /**
     * Heights at the four grid corners around the block, in the order that smoothCapacity reads.
     */
    private double[] supports(int x, int z) {
        int gx = Math.floorDiv(x, GRID);
        int gz = Math.floorDiv(z, GRID);
        return new double[] {
            anchor(gx, gz), anchor(gx + 1, gz),
            anchor(gx, gz + 1), anchor(gx + 1, gz + 1)
        };
    }

    private double smoothCapacity(int x, int z, double[] h) {
        // Bilinear blend of the four corners, with each axis fraction eased by smoothstep.
        double tx = MathUtils.smoothstep(Math.floorMod(x, GRID) / (double) GRID);
        double tz = MathUtils.smoothstep(Math.floorMod(z, GRID) / (double) GRID);
        return (h[0] + (h[1] - h[0]) * tx) * (1.0 - tz)
                + (h[2] + (h[3] - h[2]) * tx) * tz;
    }

    private double capacity(int x, int z) {
        return smoothCapacity(x, z, supports(x, z));
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private static void remember(Long2ObjectLinkedOpenHashMap<Column> cache, long key,
                                 GeographicHydrology.Sample raw,
                                 GeographicHydrology.Sample result) {
        // Moves the key to the tail; when the cache exceeds the limit, the head, which is the
        // least recently used entry, is removed.
        cache.putAndMoveToLast(key, new Column(raw, result));
        if (cache.size() > COLUMN_CACHE_LIMIT) cache.removeFirst();
    }

    GeographicHydrology.Sample resolve(int x, int z, GeographicHydrology.Sample raw) {
        // Uninfluenced columns, and dry columns 24 or more blocks from water, are returned as they
        // are.
        if (!raw.influenced() || (!raw.water() && raw.distance() <= -24.0)) return raw;
        long key = columnKey(x, z);
        Long2ObjectLinkedOpenHashMap<Column> cache = columns.get().legacy;
        // Refreshes recency even when the stored input no longer matches.
        Column existing = cache.getAndMoveToLast(key);
        if (existing != null && existing.input().equals(raw)) return existing.result();
        GeographicHydrology.Sample result = resolveLegacyColumn(x, z, raw);
        remember(cache, key, raw, result);
        return result;
    }

    private GeographicHydrology.Sample resolveLegacyColumn(
            int x, int z, GeographicHydrology.Sample raw) {
        double head = raw.head();
        // Only features get a new head, clamped between min(raw head, sea level) and the raw head,
        // then rounded down to quarter blocks. Example: raw 70, sea 63, capacity 67.9 gives
        // preferred 65.9 and floor(263.6)/4 = 65.75.
        if (raw.feature() > 0) {
            double preferred = capacity(x, z) - 2.0;
            double base = Math.min(raw.head(), config.seaLevel());
            head = Math.floor(Math.max(base, Math.min(raw.head(), preferred)) * 4.0 + 1.0e-7) / 4.0;
        }
        // Lowest first-air surface in the 3×3 block around the column.
        int support = Integer.MAX_VALUE;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                support = Math.min(support, terrain.surfaceFirstAir(x + dx, z + dz));
            }
        }
        // Limited to ±32. Example: support 66 with ceil(head) 66 gives 32·tanh(0.4) ≈ 12.2. The
        // min below can only move the distance lower.
        double shore = 32.0 * StrictMath.tanh(0.8 * (support - Math.ceil(head) + 0.5));
        return new GeographicHydrology.Sample(
                raw.feature(), Math.min(raw.distance(), shore), raw.kind(), raw.depth(), head);
    }

    double inlandCorrectionWeight(int x, int z) {
        if (!geography.contains(x, z)) return 0.0;
        return correctionWeight(geography.signedCoastDistanceAtCell(x, z));
    }

    /**
     * Weight of the inland correction: none within 20 blocks of the coast, full
     * from 28 blocks, smoothly blended in between.
     */
    static double correctionWeight(double oceanDistance) {
        // Nonfinite distances are rejected rather than mapped to a weight.
        if (!Double.isFinite(oceanDistance)) {
            throw new IllegalArgumentException("Nonfinite inland coast distance");
        }
        if (oceanDistance <= 20.0) return 0.0;
        if (oceanDistance >= 28.0) return 1.0;
        // Example: a distance of 24 gives smoothstep(0.5).
        return MathUtils.smoothstep((oceanDistance - 20.0) / 8.0);
    }

    /** Whether the intended solid surface reaches at least the modeled bed floor. */
    static boolean bedFits(int intendedSolidFirstAir, double floor) {
        if (!Double.isFinite(floor)) {
            throw new IllegalArgumentException("Nonfinite modeled inland bed");
        }
        // Example: a floor of 58.2 needs a first air of at least 59.
        return intendedSolidFirstAir >= Math.ceil(floor);
    }

    private GeographicHydrology.Sample modeledWet(int x, int z) {
        // Null means the point is outside the data, is not land, or has a dry guide sample.
        if (!geography.contains(x, z) || !geography.isLand(x, z)) return null;
        GeographicHydrology.Sample field = guide.sample(config, x, z);
        return field.water() ? field : null;
    }

    private GeographicHydrology.Sample inlandCandidate(int x, int z,
                                                       GeographicHydrology.Sample raw,
                                                       GeographicHydrology.Sample legacy,
                                                       double weight) {
        // With no correction weight, the legacy result is returned unchanged.
        if (weight <= 0.0) return legacy;
        int support = Integer.MAX_VALUE;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int px = x + dx;
                int pz = z + dz;
                // Only neighbours that are not modeled wet count as shore support,
                // measured on the approved terrain.
                if (modeledWet(px, pz) == null) {
                    support = Math.min(support, terrain.approvedTerrain()
                            .surfaceFirstAir(px, pz));
                }
            }
        }
        double distance = raw.distance();
        // If all nine cells are modeled wet, support stays at MAX_VALUE and the raw distance is
        // kept.
        if (support != Integer.MAX_VALUE) {
            double shore = 32.0 * StrictMath.tanh(
                    0.8 * (support - Math.ceil(legacy.head()) + 0.5));
            distance = Math.min(distance, shore);
        }
        // Linear blend toward the legacy distance. Example: weight 0.5, legacy 4 and candidate -2
        // give 1.
        if (weight < 1.0) {
            distance = legacy.distance() + (distance - legacy.distance()) * weight;
        }
        // Only the distance is corrected; the head always stays the legacy head.
        return new GeographicHydrology.Sample(
                raw.feature(), distance, raw.kind(), raw.depth(), legacy.head());
    }

    private boolean intendedWetBedFits(int x, int z,
                                       GeographicHydrology.Sample field) {
        return terrain.intendedBedFits(x, z, terrain.inlandBedFloor(x, z, field));
    }

    GeographicHydrology.Sample resolveInland(int x, int z,
                                             GeographicHydrology.Sample raw) {
        // Same early exit as resolve; a separate cache keeps inland and legacy results apart.
        if (!raw.influenced() || (!raw.water() && raw.distance() <= -24.0)) return raw;
        long key = columnKey(x, z);
        Long2ObjectLinkedOpenHashMap<Column> cache = columns.get().inland;
        Column existing = cache.getAndMoveToLast(key);
        if (existing != null && existing.input().equals(raw)) return existing.result();
        GeographicHydrology.Sample result = resolveInlandColumn(x, z, raw);
        remember(cache, key, raw, result);
        return result;
    }

    private GeographicHydrology.Sample resolveInlandColumn(
            int x, int z, GeographicHydrology.Sample raw) {
        double weight = inlandCorrectionWeight(x, z);
        // The legacy result supplies both the candidate's head and the fallback.
        GeographicHydrology.Sample legacy = resolve(x, z, raw);
        if (weight == 0.0) return legacy;
        GeographicHydrology.Sample candidate = inlandCandidate(x, z, raw, legacy, weight);
        // Dry candidates are returned without any bed checks.
        if (!candidate.water()) return candidate;

        // The wet candidate is kept only if its own bed and the planned bed of every
        // corrected wet neighbour fit the intended terrain; otherwise the legacy
        // surface is used.
        if (!intendedWetBedFits(x, z, candidate)) return legacy;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if (dx == 0 && dz == 0) continue;
            int px = x + dx;
            int pz = z + dz;
            GeographicHydrology.Sample nearby = modeledWet(px, pz);
            if (nearby == null) continue;
            double nearbyWeight = inlandCorrectionWeight(px, pz);
            if (nearbyWeight == 0.0) continue;
            GeographicHydrology.Sample oldNearby = resolve(px, pz, nearby);
            GeographicHydrology.Sample newNearby =
                    inlandCandidate(px, pz, nearby, oldNearby, nearbyWeight);
            // If a neighbour's candidate turns dry, the bed check uses its raw fields with the
            // legacy head instead.
            GeographicHydrology.Sample planned = newNearby.water() ? newNearby
                    : new GeographicHydrology.Sample(nearby.feature(), nearby.distance(),
                    nearby.kind(), nearby.depth(), oldNearby.head());
            if (!intendedWetBedFits(px, pz, planned)) return legacy;
        }
        return candidate;
    }
}
