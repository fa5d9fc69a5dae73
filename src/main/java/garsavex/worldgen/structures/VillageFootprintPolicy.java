package garsavex.worldgen.structures;

/** Scale-dependent village footprint depth, distance and reserve radius. */
public record VillageFootprintPolicy(int depth, int maxDistance, int reserveRadius) {
    /**
     * Larger scales get a shallower, smaller footprint; smaller scales a
     * deeper and wider one.
     */
    public static VillageFootprintPolicy atScale(double scale) {
        // Thresholds are inclusive: 500 takes the first row, 400 gets (4, 48, 72), and anything
        // below 300, including NaN, gets the last row.
        if (scale >= 500.0) return new VillageFootprintPolicy(3, 40, 64);
        if (scale >= 300.0) return new VillageFootprintPolicy(4, 48, 72);
        return new VillageFootprintPolicy(5, 56, 80);
    }
}
