/*
 * Plans how far to raise or lower each ground column around up to sixteen rectangular cores so the
 * site meets a target height, or returns the first reason it is refused. plan first finds each
 * column's smallest distance to any core within the feather band. It then scales the height change
 * by that distance and totals cut and fill against the Limits. A second pass checks slopes to
 * neighbouring columns and asks the Survey to approve each change. TreeMap key order makes the
 * edits and any rejection the same on every run.
 */
package garsavex.worldgen.structures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Deterministic per-column grading plan for capital structure sites. */
final class CapitalSiteGrading {
    static final Limits CITY = new Limits(3, 2, 6, 4096, 2048);
    static final Limits AIRFIELD = new Limits(2, 2, 6, 12000, 8192);

    /**
     * Columns run from west and north inclusive to east and south exclusive, so a valid rectangle
     * spans at least one column each way.
     */
    record Rect(int west, int north, int east, int south) {
        Rect {
            if (west >= east || north >= south) {
                throw new IllegalArgumentException("Empty construction rectangle");
            }
        }

        Rect expand(int blocks) {
            return new Rect(west - blocks, north - blocks, east + blocks, south + blocks);
        }

        /**
         * Chebyshev distance in columns to the nearest column inside, 0 when inside. With west 0
         * and east 10, x = 10 gives 1 and x = 12 gives 12 - 10 + 1 = 3.
         */
        int distance(int x, int z) {
            int dx = Math.max(0, Math.max(west - x, x - east + 1));
            int dz = Math.max(0, Math.max(north - z, z - south + 1));
            return Math.max(dx, dz);
        }

        long area() {
            return ((long)east - west) * ((long)south - north);
        }

        boolean contains(int x, int z) {
            return x >= west && x < east && z >= north && z < south;
        }

        boolean intersects(Rect other) {
            return west < other.east && other.west < east && north < other.south && other.north < south;
        }
    }

    /**
     * cut and fill cap the per-column lowering and raising in blocks. feather is the width of the
     * sloped band outside each core and also the slope divisor, so it must be above zero. area
     * caps each expanded core and the count of distinct columns, and volume caps total cut plus
     * fill.
     */
    record Limits(int cut, int fill, int feather, int area, int volume) {}
    record Edit(int x, int z, int from, int to) {}
    record Plan(List<Edit> edits, int area, int cutVolume, int fillVolume) {}
    record Decision(Plan plan, String rejection) {}

    interface Survey {
        int ground(int x, int z);
        boolean safe(int x, int z, int from, int to, boolean core);
    }

    private record Column(int x, int z, int distance, int from, int to) {}

    private CapitalSiteGrading() {}

    static Decision plan(List<Rect> cores, int target, Limits limits, Survey survey) {
        if (cores.isEmpty() || cores.size() > 16) return reject("invalid_plot_count");
        TreeMap<Long, Integer> distances = new TreeMap<>();
        for (Rect core : cores) {
            // Expanding by feather covers exactly the columns whose distance to this core is 0
            // through feather.
            Rect envelope = core.expand(limits.feather());
            if (envelope.area() > limits.area()) return reject("preparation_area_limit");
            for (int z = envelope.north(); z < envelope.south(); z++) {
                for (int x = envelope.west(); x < envelope.east(); x++) {
                    // Where envelopes overlap, a column keeps its distance to the nearest core, so
                    // the strongest grading wins.
                    distances.merge(key(x, z), core.distance(x, z), Math::min);
                    // Counted after each merge, so columns shared by overlapping envelopes count
                    // once.
                    if (distances.size() > limits.area()) return reject("preparation_area_limit");
                }
            }
        }
        TreeMap<Long, Column> columns = new TreeMap<>();
        ArrayList<Edit> edits = new ArrayList<>();
        int cut = 0;
        int fill = 0;
        for (var entry : distances.entrySet()) {
            // The high 32 bits hold x; the low 32 bits, cast back to int, restore a signed z.
            int x = (int)(entry.getKey() >> 32);
            int z = (int)(long)entry.getKey();
            int distance = entry.getValue();
            int original = survey.ground(x, z);
            if (original < -64 || original > 319 || target < -64 || target > 319) {
                return reject("unknown_native_height");
            }
            // The change falls linearly from full at distance 0 to none at distance feather,
            // truncated toward zero. Target 70, ground 66, feather 6: distance 3 gives 4 * 3 / 6 =
            // 2, distance 5 gives 4 / 6 = 0.
            int delta = (target - original) * (limits.feather() - distance) / limits.feather();
            // Limits apply to the scaled change, so a height gap that passes far out in the
            // feather can be refused at the core.
            if (delta < -limits.cut()) return reject("preparation_cut_limit");
            if (delta > limits.fill()) return reject("preparation_fill_limit");
            cut += Math.max(0, -delta);
            fill += Math.max(0, delta);
            if (cut + fill > limits.volume()) return reject("preparation_volume_limit");
            int top = original + delta;
            columns.put(entry.getKey(), new Column(x, z, distance, original, top));
            // Unchanged columns still enter columns so their slopes and safety are checked, but
            // they produce no Edit.
            if (delta != 0) edits.add(new Edit(x, z, original, top));
        }
        for (Column column : columns.values()) {
            // Looking only east (x + 1) and south (z + 1) still compares every adjacent pair once;
            // neighbours outside the planned columns are null and skipped.
            if (steepens(column, columns.get(key(column.x() + 1, column.z())))
                    || steepens(column, columns.get(key(column.x(), column.z() + 1)))) {
                return reject("preparation_edge_too_steep");
            }
            // core is true only for columns inside a core rectangle.
            if (!survey.safe(column.x(), column.z(), column.from(), column.to(), column.distance() == 0)) {
                return reject("preparation_unsafe_land_water_or_foundation");
            }
        }
        // An empty rejection string marks success; area counts every examined column, not only
        // edited ones.
        return new Decision(new Plan(List.copyOf(edits), columns.size(), cut, fill), "");
    }

    private static boolean steepens(Column column, Column neighbor) {
        // Pairs where neither column changes are never refused, however steep the existing ground.
        if (neighbor == null || column.from() == column.to() && neighbor.from() == neighbor.to()) return false;
        int original = Math.abs(column.from() - neighbor.from());
        int prepared = Math.abs(column.to() - neighbor.to());
        // A step may not exceed 2 blocks nor grow past the original step, taken as at least 1.
        // Original 0 and prepared 2 is refused (2 > 1); original 3 and prepared 2 is kept.
        return prepared > 2 || prepared > Math.max(1, original);
    }

    private static Decision reject(String reason) {
        return new Decision(null, reason);
    }

    private static long key(int x, int z) {
        // z is widened unsigned so a negative z cannot overwrite the high bits that hold x.
        return ((long)x << 32) | Integer.toUnsignedLong(z);
    }
}
