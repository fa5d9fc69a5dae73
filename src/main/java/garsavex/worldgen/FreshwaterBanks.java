/*
 * Computes, for each column of one chunk, a bank floor and water head from retained water heads in
 * a 40-by-40 window centred on the chunk. bank() caches one Bank per column slot, and prepare()
 * builds it by scanning precomputed disc offsets over the lazily loaded window. Bank.constrain()
 * then lowers a density value toward that floor at a given height, weighted by a strength that
 * fades in past the marine halo.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.world.level.ChunkPos;

/** Compact per-block geographic bank outline with a smoothly rising floor. */
final class FreshwaterBanks {
    /**
     * Search radius in blocks; WIDTH is the 16-column chunk plus this margin on both sides, so
     * every offset from a column inside the chunk stays within the window.
     */
    private static final int RADIUS = 12;
    private static final int WIDTH = 40;
    /**
     * Sentinel for window cells without retained water: outside the data, near the coast, or where
     * retainedWaterHead reports none.
     */
    private static final int NO_WATER = Integer.MIN_VALUE;
    /**
     * Columns at or below this signed coast distance get Bank.LEGACY, while the wet-head window
     * uses a tighter 20-block cut.
     */
    private static final double MARINE_HALO = 32.0;

    /**
     * Precomputed neighbour: flat window index delta, floor rise above its head, weight kept by
     * that rise, and whether it lies in the 3-by-3 ring.
     */
    private record Offset(int index, double rise, double blend, boolean adjacent) {}

    private static final Offset[] OFFSETS = offsets();

    private final EarthHydrologyDensity hydro;
    private final EarthGeoData geography;
    private final GeographicHydrology guide;
    private final int startX;
    private final int startZ;
    /**
     * One lazily built Bank per column, indexed by slot ((z & 15) << 4) | (x & 15).
     */
    private final Bank[] columns = new Bank[256];
    /**
     * Null until the first column needs it; an empty array means the window holds no wet column.
     */
    private int[] wetHeads;

    FreshwaterBanks(EarthHydrologyDensity hydro, ChunkPos chunk) {
        this.hydro = hydro;
        GarsaVexConfig config = hydro.config();
        this.geography = EarthGeoData.require(config);
        this.guide = GeographicHydrology.require(config.hydrologyId(), config.scale());
        this.startX = chunk.getMinBlockX();
        this.startZ = chunk.getMinBlockZ();
    }

    /** Returns the cached bank of a column; a negative slot is resolved in that column's own chunk. */
    Bank bank(int x, int z, int slot, GeographicHydrology.Sample field) {
        // The fresh instance centres its window on the column's own chunk, because center indexing
        // assumes x and z lie in the instance's chunk.
        if (slot < 0) return new FreshwaterBanks(hydro, new ChunkPos(x >> 4, z >> 4))
                .bank(x, z, ((z & 15) << 4) | (x & 15), field);
        Bank bank = columns[slot];
        if (bank == null) columns[slot] = bank = prepare(x, z, field);
        return bank;
    }

    private Bank prepare(int x, int z, GeographicHydrology.Sample field) {
        if (field.kind() == 4
                || !geography.contains(x, z)) return Bank.LEGACY;
        double coast = geography.signedCoastDistanceAtCell(x, z);
        if (coast <= MARINE_HALO) return Bank.LEGACY;
        // Strength ramps up over the 12 blocks past the halo edge; for example, coast 38 gives
        // smoothstep(0.5).
        double taper = MathUtils.smoothstep((coast - MARINE_HALO)
                / 12.0);

        // Without field influence the head starts at Integer.MAX_VALUE, and the first wet
        // neighbour replaces it.
        int head = field.influenced() ? (int) Math.ceil(field.head()) : Integer.MAX_VALUE;
        if (!field.influenced() && !guide.sample(x, z).influenced()) return Bank.LEGACY;
        if (wetHeads == null) loadWetHeads();
        if (wetHeads.length == 0) return new Bank(head, Double.POSITIVE_INFINITY, taper);
        // Window index of this column: chunk-local columns sit 12 to 27 cells in, so offsets up to
        // 11 away stay inside 0..39.
        int center = (z - startZ + RADIUS) * WIDTH + x - startX + RADIUS;

        double floor = Double.POSITIVE_INFINITY;
        int firstAir = 0;
        int adjacentHead = NO_WATER;
        double rise = 0.0;
        HydrologyTerrainContext terrain = hydro.terrain();
        for (Offset offset : OFFSETS) {
            int neighbor = wetHeads[center + offset.index()];
            if (neighbor == NO_WATER) continue;
            if (offset.adjacent()) adjacentHead = Math.max(adjacentHead, neighbor);
            // Terrain height and detail are queried once, and only when some wet neighbour exists.
            if (floor == Double.POSITIVE_INFINITY) {
                firstAir = terrain.approvedTerrain().solidFirstAir(x, z);
                rise = 0.4 * terrain.detail(x, z);
            }
            // Example: head 64 at distance 5 gives rise 0.8 + 0.55 * 4 = 3.0, so the candidate is
            // 67 plus the detail rise before blending.
            double candidate = neighbor + offset.rise() + rise;
            // Blend back toward the original terrain with distance from the water.
            candidate += (1.0 - offset.blend()) * Math.max(0.0, firstAir - candidate);
            if (candidate < floor) {
                floor = candidate;
                head = neighbor;
            }
        }
        // With no wet neighbour the floor stays infinite, so constrain's target equals the
        // original density.
        if (floor == Double.POSITIVE_INFINITY) return new Bank(head, floor, taper);
        // Directly adjacent water raises the head to its highest level.
        head = Math.max(head, adjacentHead);
        // The floor stays at least a quarter block above the head.
        floor = Math.max(floor, head + 0.25);
        // On steep relief the floor fades back toward the original terrain.
        double relief = firstAir - floor;
        // Relief 40 gives argument 0 and relief 22 gives 1, so steep grows as the floor sits
        // deeper below the surface; at steep 1 the floor returns to firstAir.
        double steep = 1.0 - MathUtils.smoothstep((40.0
                - relief) / 18.0);
        floor += steep * Math.max(0.0, relief);
        return new Bank(head, floor, taper);
    }

    private void loadWetHeads() {
        int[] heads = new int[WIDTH * WIDTH];
        Arrays.fill(heads, NO_WATER);
        boolean any = false;
        for (int dz = 0; dz < WIDTH; dz++) {
            for (int dx = 0; dx < WIDTH; dx++) {
                int x = startX + dx - RADIUS;
                int z = startZ + dz - RADIUS;
                // Columns outside the data or close to the coast count as dry.
                if (!geography.contains(x, z)
                        || geography.signedCoastDistanceAtCell(x, z)
                        <= 20.0) continue;
                int head = hydro.retainedWaterHead(x, z);
                heads[dz * WIDTH + dx] = head;
                any |= head != NO_WATER;
            }
        }
        // An empty array lets prepare return early for every later column of this chunk.
        wetHeads = any ? heads : new int[0];
    }

    private static Offset[] offsets() {
        ArrayList<Offset> offsets = new ArrayList<>();
        for (int dz = -RADIUS; dz <= RADIUS; dz++) for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            double distance = Math.hypot(dx, dz);
            if (distance == 0.0 || distance >= RADIUS) continue;
            // Rise grows 0.55 per block beyond the first: 0.8 at distance 1, 3.0 at distance 5.
            double rise = 0.8
                    + 0.55
                    * (distance - 1.0);
            // The argument runs from 0 at distance 1 to just under 1 near RADIUS, so distant water
            // leaves the floor closer to the surface.
            double blend = 1.0 - MathUtils.smoothstep((distance - 1.0)
                    / 11.0);
            offsets.add(new Offset(dz * WIDTH + dx, rise, blend,
                    Math.abs(dx) <= 1 && Math.abs(dz) <= 1));
        }
        return offsets.toArray(Offset[]::new);
    }

    /**
     * minimumY receives the water head and strength receives the coast taper; LEGACY has strength
     * 0 and an infinite floor.
     */
    record Bank(int minimumY, double floor, double strength) {
        static final Bank LEGACY = new Bank(Integer.MAX_VALUE,
                Double.POSITIVE_INFINITY, 0.0);

        double constrain(int y, double original, double legacy) {
            // Density falls 0.12 per block above the floor; for example, floor 70 at y 72 gives
            // -0.24, and min keeps any original value that is already lower.
            double target = Math.min(original, (floor - y)
                    * 0.12);
            // Full strength returns the target exactly; otherwise it interpolates from legacy, so
            // strength 0 returns legacy unchanged.
            return strength == 1.0 ? target : legacy
                    + (target - legacy) * strength;
        }
    }
}
