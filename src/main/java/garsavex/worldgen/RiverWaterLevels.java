/*
 * Chooses the water surface height for river columns. Water river samples that connect to the
 * ocean at sea level get sea level. Otherwise, from policy 6 on, a cached per-section head is used
 * when the terrain at the column still supports that channel. Failing that, the mapped head is
 * raised toward heads estimated from nearby terrain: each 8-block grid point takes a low quantile
 * of channel beds and banks within 12 blocks, is capped by lower neighbours plus a distance-based
 * grade, and the four surrounding points are blended. Lowland rivers under the legacy rule then
 * have that rise damped.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.ByteBudgetCache;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.util.MathUtils;

import java.util.Arrays;

final class RiverWaterLevels
{
    /**
     * Anchor spacing in blocks; anchors sit at multiples of this, and columns between them are
     * blended.
     */
    private static final int GRID = 8;
    private static final int RADIUS = 12;
    private static final int STEP = 2;
    /**
     * A 13 by 13 lattice (-12..12 in steps of 2) bounds how many cells the disk in sample can
     * collect, so the arrays never overflow.
     */
    private static final int SAMPLE_AREA = 169;
    /**
     * Sentinel for an anchor or section with no water channel; widened to a double it still
     * compares equal in interpolate.
     */
    private static final int NO_SUPPORT = Integer.MIN_VALUE;
    /**
     * Cost counted per cache entry against each cache's byte budget.
     */
    private static final int ANCHOR_BYTES = 128;
    private static final int GRADE_RADIUS = 3;
    private static final double LOWLAND_UPLIFT_LIMIT = 12.0;
    private static final double UPLAND_TRANSITION_START = 20.0;
    private static final double UPLAND_TRANSITION_END = 56.0;

    private final GarsaVexConfig config;
    private final int policyVersion;
    private final EarthGeoData geography;
    private final GeographicHydrology hydrology;
    private final ApprovedTerrainQuery terrain;
    private final RiverLevelSections sections;
    private final ByteBudgetCache<Long, Integer> anchors =
        new ByteBudgetCache<>(512L << 10, 64, value -> (long) ANCHOR_BYTES);
    private final ByteBudgetCache<Long, Double> graded =
        new ByteBudgetCache<>(512L << 10, 64, value -> (long) ANCHOR_BYTES);
    private final ByteBudgetCache<Integer, Integer> sectionHeads =
        new ByteBudgetCache<>(256L << 10, 16, value -> (long) ANCHOR_BYTES);

    RiverWaterLevels(EarthHydrologyDensity hydro)
    {
        config = hydro.config();
        policyVersion = hydro.inlandPolicyVersion();
        geography = EarthGeoData.require(config);
        hydrology = GeographicHydrology.require(config.hydrologyId(), config.scale());
        terrain = hydro.terrain().approvedTerrain();
        // Null turns off the section shortcut in head for policies below 6.
        sections = policyVersion >= 6 ? RiverLevelSections.forScale(config.scale()) : null;
    }

    double head(int x, int z, GeographicHydrology.Sample selected, double mapped)
    {
        if (selected.kind() != 1 || !selected.water()) return mapped;
        if (atSeaLevel(selected)) return config.seaLevel();
        // Legacy lowland rivers skip sections unless their geographic head is at least 4 above sea
        // level, and they always get the lowland damping at the end.
        boolean legacyLowland = policyVersion >= 5 && RiverOceanPolicy.lowland(selected.feature());
        if (sections != null && (!legacyLowland || selected.head() >= config.seaLevel() + 4))
        {
            int section = sections.section(selected.feature(), selected.head());
            if (section >= 0)
            {
                // Each section's head is computed once and cached; it is only used if the terrain
                // top at this column still supports a channel at that head.
                int head = sectionHeads.get(section, () -> sections.supportedHead(section, geography.mapper(), terrain));
                if (head != NO_SUPPORT && RiverLevelSections.supportsChannel(terrain.solidFirstAir(x, z), head)) return head;
            }
        }
        // tx and tz are the smoothed position inside the 8-block cell, starting at 0 on the
        // west/north anchor and reaching 7/8 of the way before the next one.
        int gx = Math.floorDiv(x, GRID), gz = Math.floorDiv(z, GRID);
        double tx = MathUtils.smoothstep(Math.floorMod(x, GRID) / (double) GRID);
        double tz = MathUtils.smoothstep(Math.floorMod(z, GRID) / (double) GRID);
        double preferred = interpolate(mapped, tx, tz,
            gradedAnchor(gx, gz), gradedAnchor(gx + 1, gz),
            gradedAnchor(gx, gz + 1), gradedAnchor(gx + 1, gz + 1));
        double localHead = lift(mapped, preferred);
        return legacyLowland
            ? stabilizeLowlandHead(config.seaLevel(), selected.head(), localHead)
            : localHead;
    }

    boolean atSeaLevel(GeographicHydrology.Sample selected)
    {
        return policyVersion >= 5 && selected.kind() == 1 && selected.water() &&
            RiverOceanPolicy.connectsToOceanAtSeaLevel(selected.feature());
    }

    /**
     * Cuts the uplift of localHead above the rounded-up geographic head by at most 12 blocks. The
     * cut is weighted by how lowland the river is, full at one block above sea level and gone at
     * four. It fades out again as the uplift grows from 20 to 56, so deep gorges keep their
     * height. Heads at or below the datum are returned unchanged.
     */
    static double stabilizeLowlandHead(int seaLevel, double geographicHead, double localHead)
    {
        double lowland = 1.0 - MathUtils.smoothstep((geographicHead - seaLevel - 1.0) / 3.0);
        if (lowland <= 0.0) return localHead;

        double datum = Math.ceil(geographicHead);
        double uplift = localHead - datum;
        if (uplift <= 0.0) return localHead;
        double upland = MathUtils.smoothstep(
            (uplift - UPLAND_TRANSITION_START) / (UPLAND_TRANSITION_END - UPLAND_TRANSITION_START));
        return localHead - Math.min(uplift, LOWLAND_UPLIFT_LIMIT) * lowland * (1.0 - upland);
    }

    private int anchor(int gx, int gz)
    {
        return anchors.get(anchorKey(gx, gz), () -> sample(gx * GRID, gz * GRID));
    }

    /**
     * Caps an anchor's head so it rises no faster than the grade allowance from any lower
     * neighbour within three cells (squared offset 1 to 8). Only lower, supported neighbours
     * constrain it, so the limit can only drop. For example, a neighbour one cell away at 60 caps
     * this anchor at 63.36, and one two cells away at 60 caps it at 66.72.
     */
    private double gradedAnchor(int gx, int gz)
    {
        return graded.get(anchorKey(gx, gz), () ->
        {
            int local = anchor(gx, gz);
            if (local == NO_SUPPORT) return (double) NO_SUPPORT;
            double limit = local;
            for (int dz = -GRADE_RADIUS; dz <= GRADE_RADIUS; dz++)
            for (int dx = -GRADE_RADIUS; dx <= GRADE_RADIUS; dx++)
            {
                int d2 = dx * dx + dz * dz;
                if (d2 == 0 || d2 >= GRADE_RADIUS * GRADE_RADIUS) continue;
                int lower = anchor(gx + dx, gz + dz);
                if (lower != NO_SUPPORT && lower < local)
                    limit = Math.min(limit, lower + gradeAllowance(GRID * Math.sqrt(d2)));
            }
            return limit;
        });
    }

    /**
     * Grid x goes in the high 32 bits and grid z in the low 32 bits, so each pair gets its own
     * key.
     */
    private static long anchorKey(int gx, int gz) { return ((long) gx << 32) | (gz & 0xFFFF_FFFFL); }

    /**
     * Allowed rise over a horizontal distance: 0.42 per block, plus a term that grows without
     * bound as the distance nears 24 blocks. Traced: 8 gives 3.36, 16 gives 6.72, and a two-cell
     * diagonal (about 22.6) gives roughly 41.5. At 24 or more there is no limit.
     */
    static double gradeAllowance(double offset)
    {
        double radius = GRADE_RADIUS * GRID;
        if (offset >= radius) return Double.POSITIVE_INFINITY;
        double margin = Math.max(0.0, offset - 2.0 * GRID);
        return 0.42 * offset + margin * margin / (radius - offset);
    }

    /**
     * Estimates an anchor's water head from river cells on a 2-block lattice within 12 blocks. It
     * skips cells that are off the data, not land, not river kind, or more than 2.5 outside the
     * channel. Water cells give channel-bed heights and the rest give bank heights. The head is 6
     * below the low-quintile bed, and at most 2 below the low-quintile bank.
     */
    private int sample(int centerX, int centerZ)
    {
        int[] channel = new int[SAMPLE_AREA], rim = new int[SAMPLE_AREA];
        int channelCount = 0, rimCount = 0;
        for (int dz = -RADIUS; dz <= RADIUS; dz += STEP)
        for (int dx = -RADIUS; dx <= RADIUS; dx += STEP)
        {
            if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
            int x = centerX + dx, z = centerZ + dz;
            if (!geography.contains(x, z) || !geography.isLand(x, z)) continue;
            GeographicHydrology.Sample cell = hydrology.sample(config, x, z);
            if (cell.kind() != 1 || cell.distance() < -2.5) continue;
            int y = terrain.solidFirstAir(x, z);
            if (cell.water()) channel[channelCount++] = y; else rim[rimCount++] = y;
        }
        if (channelCount == 0) return NO_SUPPORT;
        int channelBed = lowerQuintile(channel, channelCount);
        int waterHead = channelBed - 6;
        if (rimCount > 0) waterHead = Math.min(waterHead, lowerQuintile(rim, rimCount) - 2);
        return waterHead;
    }

    /**
     * Sorts only the filled prefix and takes the entry a fifth of the way up: 11 values give index
     * 2, the third lowest, and a single value returns itself.
     */
    private static int lowerQuintile(int[] values, int length)
    {
        Arrays.sort(values, 0, length);
        return values[(length - 1) / 5];
    }

    /**
     * Bilinear blend that drops unsupported corners and renormalizes the rest. At the cell centre
     * with one corner missing, each of the other three weighs a third. With no supported corner it
     * returns the fallback.
     */
    static double interpolate(double fallback, double tx, double tz,
        double nw, double ne, double sw, double se)
    {
        double w0 = (1.0 - tx) * (1.0 - tz), w1 = tx * (1.0 - tz);
        double w2 = (1.0 - tx) * tz, w3 = tx * tz;
        if (nw == NO_SUPPORT) w0 = 0.0;
        if (ne == NO_SUPPORT) w1 = 0.0;
        if (sw == NO_SUPPORT) w2 = 0.0;
        if (se == NO_SUPPORT) w3 = 0.0;
        double total = w0 + w1 + w2 + w3;
        return total > 0.0 ? (w0 * nw + w1 * ne + w2 * sw + w3 * se) / total : fallback;
    }

    /**
     * Never lowers mapped: only a support above mapped adds anything, and that shortfall is scaled
     * by a smoothstep of the shortfall divided by 6.
     */
    static double lift(double mapped, double support)
    {
        double deficit = Math.max(0.0, support - mapped);
        return mapped + deficit * MathUtils.smoothstep(deficit / 6.0);
    }
}
