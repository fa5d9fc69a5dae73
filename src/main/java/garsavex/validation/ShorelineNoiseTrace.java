package garsavex.validation;

import garsavex.geo.EarthGeoData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Trace of ocean cells near sea level where the native aquifer returned no block state,
 * so the noise fill used the default solid block.
 *
 * <p>Enabled only for explicitly selected shoreline validation stages.
 */
public final class ShorelineNoiseTrace {

    /**
     * One capture shared by all threads. A new start replaces an unfinished capture, so only one
     * area is traced at a time.
     */
    private static volatile Capture capture;

    private ShorelineNoiseTrace() {}

    /**
     * Needs the system property garsavex.validation set to true and an garsavex.globalStage value
     * beginning with "shoreline".
     */
    public static boolean enabled() {
        return Boolean.getBoolean("garsavex.validation")
            && System.getProperty("garsavex.globalStage", "")
                .startsWith("shoreline");
    }

    static void start(
        EarthGeoData data,
        int x,
        int z,
        int size
    ) {
        if (enabled()) {
            // The concurrent map lets worker threads filling noise record samples in parallel.
            capture = new Capture(data, x, z, size, new ConcurrentHashMap<>());
        }
    }

    static List<Map<String, Object>> finish() {
        Capture current = capture;
        // Clearing before the copy stops later observe calls from adding to a capture that has
        // already been reported.
        capture = null;
        return current == null ? List.of() : new ArrayList<>(current.samples.values());
    }

    /**
     * Records a non-land cell inside the capture area at y 62..66 for which the aquifer returned no state.
     */
    public static void observe(
        DensityFunction.FunctionContext pos,
        double density,
        BlockState state
    ) {
        // The volatile field is read once, so a concurrent finish cannot null it between the
        // checks below.
        Capture current = capture;
        // A non-null state means the aquifer supplied a block, so the cell is not traced.
        if (current == null || state != null || pos.blockY() < 62 || pos.blockY() > 66) {
            return;
        }
        int x = pos.blockX();
        int z = pos.blockZ();
        // The capture area is half-open: x from current.x up to but excluding current.x + size,
        // and the same for z.
        if (x < current.x || x >= current.x + current.size
            || z < current.z || z >= current.z + current.size
            || current.data.isLand(x, z)) {
            return;
        }

        // Keyed by "x,y,z", so the same cell evaluated again overwrites its sample instead of
        // adding a duplicate.
        current.samples.put(
            x + "," + pos.blockY() + "," + z,
            Map.of(
                "x", x,
                "y", pos.blockY(),
                "z", z,
                "density_before_native_aquifer", density,
                "native_aquifer_returned_default_solid", true,
                "cause",
                density > 0.0
                    ? "positive_interpolated_density"
                    : "native_aquifer_pressure_seal",
                "signed_distance",
                current.data.getSignedCoastDistance(x + 0.5, z + 0.5)
            )
        );
    }

    private record Capture(
        EarthGeoData data,
        int x,
        int z,
        int size,
        Map<String, Map<String, Object>> samples
    ) {}
}
