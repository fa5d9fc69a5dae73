package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicHydrology;
import garsavex.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.world.level.ChunkPos;

/** Smooth section-resolution terrain shaping for geographic inland water. */
final class FreshwaterShaping {
    /**
     * WIDTH must stay 16 + 2 * RADIUS. Offsets reach 15 blocks and the islet search reaches 3, so
     * lookups from this chunk stay inside the grid.
     */
    private static final int RADIUS = 16;
    private static final int WIDTH = 48;
    /**
     * These must equal FreshwaterIslets.DRY and PROTECTED, because the islet search reads wetHeads
     * directly.
     */
    private static final int DRY = Integer.MIN_VALUE;
    private static final int PROTECTED = Integer.MAX_VALUE;
    private static final int MARINE_HALO = 32;
    private static final Offset[] OFFSETS = offsets();

    private record Offset(int index, double distance, boolean adjacent) {}

    private final EarthHydrologyDensity hydro;
    private final EarthGeoData geography;
    private final GeographicHydrology guide;
    private final RiverWaterLevels riverLevels;
    private final int startX;
    private final int startZ;
    private final Section[] columns = new Section[256];
    private int[] wetHeads;

    /** A continuous head and floor, or a request to preserve legacy terrain. */
    record Section(int head, double floor, boolean water) {
        static final Section LEGACY = new Section(0, Double.POSITIVE_INFINITY, false);
        /**
         * LEGACY and UNCHANGED differ only in the sign of their infinite floor.
         */
        static final Section UNCHANGED = new Section(0, Double.NEGATIVE_INFINITY, false);
    }

    FreshwaterShaping(EarthHydrologyDensity hydro, ChunkPos chunk) {
        this.hydro = hydro;
        GarsaVexConfig config = hydro.config();
        this.geography = EarthGeoData.require(config);
        this.guide = GeographicHydrology.require(config.hydrologyId(), config.scale());
        // Without river levels, river sections, sea-level rivers inside the halo and bank-height
        // reach are all disabled.
        this.riverLevels = hydro.inlandPolicyVersion() >= 4 ? hydro.riverLevels() : null;
        this.startX = chunk.getMinBlockX();
        this.startZ = chunk.getMinBlockZ();
    }

    /** Returns the cached section of a column; a negative slot is resolved in that column's own chunk. */
    Section section(int x, int z, int slot, GeographicHydrology.Sample field) {
        if (slot < 0) return new FreshwaterShaping(hydro, new ChunkPos(x >> 4, z >> 4))
                .section(x, z, ((z & 15) << 4) | (x & 15), field);
        Section result = columns[slot];
        if (result == null) columns[slot] = result = prepare(x, z, field);
        return result;
    }

    private Section prepare(int x, int z, GeographicHydrology.Sample field) {
        if (field.kind() >= 3
                || !geography.contains(x, z)) return Section.LEGACY;
        double coast = geography.signedCoastDistanceAtCell(x, z);
        // Columns within the marine halo keep their legacy terrain, except
        // land-side columns of a river that runs at sea level.
        if (coast <= MARINE_HALO) {
            if (coast <= 0.0 || riverLevels == null) return Section.LEGACY;
            GeographicHydrology.Sample river = selectedRiver(x, z);
            // A sea-level river gets inland 1.0, so its floor is never blended back toward the
            // legacy bed.
            return river != null && riverLevels.atSeaLevel(river)
                    ? riverSection(x, z, river, field, 1.0)
                    : Section.LEGACY;
        }
        // Columns influenced by neither the field nor the guide keep their terrain.
        if (!field.influenced() && !guide.sample(x, z).influenced())
            return Section.UNCHANGED;
        // Inland rises from 0 at 32 blocks from the coast to 1 at 48.
        double inland = MathUtils.smoothstep((coast - MARINE_HALO)
                / 16.0);
        HydrologyTerrainContext terrain = hydro.terrain();
        GeographicHydrology.Sample river = selectedRiver(x, z);
        if (river != null && inland > 0.0)
            return riverSection(x, z, river, field, inland);
        if (field.water()) {
            int head = (int) Math.ceil(field.head());
            int firstAir = terrain.approvedTerrain().solidFirstAir(x, z);
            // A fully inland column whose terrain stands 25 or more blocks above the head is left
            // as it is.
            if (cutStrength(firstAir, head) == 0.0 && inland == 1.0)
                return Section.UNCHANGED;
            double floor = wetFloor(x, z, field, head, firstAir, inland);
            // With synchronized river levels, a fully inland column whose floor
            // cannot hold water is shaped as dry ground instead.
            if (riverLevels != null && floor > head - 1 && inland == 1.0)
                return drySection(x, z, inland, false);
            // A column counts as water only when its floor lies at least one block below the head.
            return new Section(head, floor,
                    floor <= head - 1);
        }
        return drySection(x, z, inland, true);
    }

    /** Shapes a dry column toward nearby retained water; only fully inland
     * columns may become an enclosed islet of water. */
    private Section drySection(int x, int z, double inland, boolean allowIslet) {
        HydrologyTerrainContext terrain = hydro.terrain();
        if (wetHeads == null) loadWetHeads();
        if (wetHeads.length == 0) return Section.UNCHANGED;
        int center = (z - startZ + RADIUS) * WIDTH + x - startX + RADIUS;
        // A tiny dry patch sealed by one water level is filled when it can be cut fully.
        if (inland == 1.0 && allowIslet) {
            int enclosedHead = FreshwaterIslets
                    .enclosingHead(center, WIDTH, index -> wetHeads[index]);
            if (enclosedHead != DRY) {
                int firstAir = terrain.approvedTerrain().solidFirstAir(x, z);
                double strength = cutStrength(firstAir, enclosedHead);
                // The islet is filled only at full cut strength. A partial cut falls through to
                // ordinary bank shaping.
                if (strength == 1.0) return new Section(enclosedHead,
                        enclosedHead - 1.22, true);
            }
        }
        double floor = Double.POSITIVE_INFINITY;
        int head = DRY;
        int adjacentHead = DRY;
        int firstAir = 0;
        double rise = 0.0;
        double reach = 0.0;
        for (Offset offset : OFFSETS) {
            int neighbor = wetHeads[center + offset.index()];
            // Dry and protected columns do not shape this one.
            if (neighbor == DRY || neighbor == PROTECTED) continue;
            if (offset.adjacent()) {
                adjacentHead = Math.max(adjacentHead, neighbor);
            }
            // The first wet neighbour sets up terrain, noise and reach once. Moving head off DRY
            // also marks that setup as done.
            if (head == DRY) {
                firstAir = terrain.approvedTerrain().solidFirstAir(x, z);
                GeoCoordinate point = geography.mapper().blockCenterToGeo(x, z);
                double sinuosity = EarthGlobalClimate.coherent(point.latitude(),
                        point.longitude(),
                        hydro.config().scale() * 0.024,
                        5067188754742133070L);
                // Reach and slope of the shaped bank vary smoothly with location.
                double detail = terrain.detail(x, z);
                reach = 12.0
                        + 3.0 * sinuosity
                        + detail;
                rise = 0.5
                        + 0.26 * sinuosity
                        + 0.1 * detail;
                head = neighbor;
            }
            // Orthogonal neighbours sit at distance 0. For example, head 62 and rise 0.5 at offset
            // 6 give a target of 64.38.
            double distance = offset.distance() - 1.0;
            double target = neighbor - 0.12
                    + rise * distance;
            double cut = cutStrength(firstAir, neighbor);
            double localReach = reach;
            if (riverLevels != null) {
                double bank = Math.max(0, firstAir - neighbor);
                // Higher banks widen the reach, and steep banks are left uncut.
                localReach = Math.min(15.0,
                        reach + 0.18 * bank);
                // Here the cut is 1 for banks up to 21 blocks and 0 from 34. The reach grows 0.18
                // per block of bank, up to 15.
                cut = MathUtils.smoothstep((34.0
                        - bank) / 13.0);
            }
            double shapeWeight = inland * cut
                    * (1.0 - MathUtils.smoothstep(distance / localReach));
            double candidate = MathUtils.lerp(shapeWeight, firstAir, target);
            if (candidate < floor) {
                floor = candidate;
                head = neighbor;
            }
        }
        // Either no wet neighbour was found, or no candidate lowers the current terrain.
        if (head == DRY || floor >= firstAir) return Section.UNCHANGED;
        // Directly adjacent water raises the head to its highest level.
        head = Math.max(head, adjacentHead);
        // A dry column never drops more than 0.2 below the head.
        return new Section(head, Math.max(floor, head
                - 0.2), false);
    }

    /** Returns only a river the authoritative field actually selected. */
    private GeographicHydrology.Sample selectedRiver(int x, int z) {
        if (riverLevels == null) return null;
        GeographicHydrology.Sample selected = hydro.selectedFreshwater(x, z);
        return selected.kind() == 1
                && selected.water() ? selected : null;
    }

    /** Builds synchronized water-surface and bed values inside the watercourse. */
    private Section riverSection(int x, int z,
            GeographicHydrology.Sample selected,
            GeographicHydrology.Sample previous,
            double inland) {
        // The field's own head is inherited only when the field itself is a river.
        double inheritedHead = previous.kind() == 1
                ? previous.head() : selected.head();
        double declaredHead = riverLevels.head(x, z, selected, inheritedHead);
        boolean seaLevel = riverLevels.atSeaLevel(selected);
        // Sea-level rivers are pinned to the configured sea level whatever inland is.
        int head = seaLevel ? hydro.config().seaLevel() : (int)
                Math.ceil(MathUtils.lerp(inland, inheritedHead, declaredHead));
        HydrologyTerrainContext terrain = hydro.terrain();
        double depth = selected.depth();
        // Mouth is 0 up to distance 0.5 and reaches 1 at 0.5 + max(2, depth + 1). For example,
        // depth 3 ramps over 4 blocks. At mouth 0 the floor is head - 1.22, just deep enough to
        // count as water.
        double mouth = MathUtils.smoothstep((selected.distance() - 0.5)
                / Math.max(2.0, depth + 1.0));
        double floor = head - 1.22 - mouth * (depth
                - 0.72
                + terrain.bedVariation(x, z, selected.depth()));
        if (inland < 1.0 && !seaLevel) {
            floor = MathUtils.lerp(inland, hydro.bedFloor(x, z, previous), floor);
        }
        // The bed never rises above the existing terrain.
        floor = Math.min(floor, terrain.approvedTerrain().solidFirstAir(x, z));
        // When depth - 0.72 plus the bed variation falls below -0.22 at full mouth, the floor
        // stays above head - 1 and the section is dry.
        return new Section(head, floor, floor <= head
                - 1);
    }

    /** Zero where the terrain stands 25 or more blocks above the head, one within 14 blocks. */
    static double cutStrength(int first, int head) {
        // For example, terrain 19.5 blocks above the head gives 0.5.
        return MathUtils.smoothstep((25
                - (first - head)) / 11.0);
    }

    /** Smoothly lowers a lake or swamp floor while retaining contiguous water. */
    private double wetFloor(int x, int z, GeographicHydrology.Sample field,
            int head, int first, double inland) {
        double depth = field.depth();
        double mouth = MathUtils.smoothstep((field.distance() - 0.5)
                / Math.max(2.0, depth + 1.0));
        double floor = head - 1.22 - mouth * (depth
                - 0.72
                + hydro.terrain().bedVariation(x, z, field.depth()));
        double strength = cutStrength(first, head);
        // At strength 0 the floor stays at the current terrain.
        double target = MathUtils.lerp(strength, first, floor);
        if (inland < 1.0) {
            // Toward the coast the floor blends back to the legacy bed.
            target = MathUtils.lerp(inland, hydro.bedFloor(x, z, field), target);
        }
        // The floor never rises above the existing terrain.
        return Math.min(target, first);
    }

    /** Stores heads for every column needed to shape {@code chunk} cells. */
    private void loadWetHeads() {
        int[] heads = new int[WIDTH * WIDTH];
        Arrays.fill(heads, DRY);
        boolean any = false;
        for (int dz = 0; dz < WIDTH; dz++) for (int dx = 0; dx < WIDTH; dx++) {
            int x = startX + dx - RADIUS;
            int z = startZ + dz - RADIUS;
            int index = dz * WIDTH + dx;
            // Columns outside the data count as coast distance 0 and become protected.
            double coast = geography.contains(x, z)
                    ? geography.signedCoastDistanceAtCell(x, z) : 0.0;
            if (coast <= MARINE_HALO) {
                heads[index] = PROTECTED;
                continue;
            }
            GeographicHydrology.Sample river = selectedRiver(x, z);
            double inland = MathUtils.smoothstep((coast - MARINE_HALO)
                    / 16.0);
            if (river != null) {
                // The field is passed as the previous sample, so a field river supplies the
                // inherited head.
                Section section = riverSection(x, z, river,
                        hydro.field(x, z), inland);
                // A river section without water protects its column instead of leaving it dry.
                heads[index] = section.water() ? section.head() : PROTECTED;
                any |= section.water();
                continue;
            }
            GeographicHydrology.Sample field = hydro.retainedWater(x, z);
            // Columns without retained water stay DRY.
            if (field == null) continue;
            if (field.kind() > 2) {
                heads[index] = PROTECTED;
                continue;
            }
            int head = (int) Math.ceil(field.head());
            int first = hydro.terrain().approvedTerrain()
                    .solidFirstAir(x, z);
            // Water whose floor cannot sit a block below its head is protected.
            double waterFloor = wetFloor(x, z, field, head, first, inland);
            if (waterFloor > head - 1) {
                heads[index] = PROTECTED;
                continue;
            }
            heads[index] = (int) Math.ceil(field.head());
            any = true;
        }
        // Only real water heads set any. A grid holding only dry and protected columns is stored
        // empty, so drySection leaves every column unchanged.
        wetHeads = any ? heads : new int[0];
    }

    private static Offset[] offsets() {
        ArrayList<Offset> offsets = new ArrayList<>();
        for (int dz = -RADIUS; dz <= RADIUS; dz++)
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                double distance = Math.hypot(dx, dz);
                if (distance == 0.0 || distance >= RADIUS) continue;
                // Adjacency includes the four diagonal neighbours.
                offsets.add(new Offset(dz * WIDTH + dx, distance,
                        Math.abs(dx) <= 1 && Math.abs(dz) <= 1));
            }
        return offsets.toArray(Offset[]::new);
    }
}
