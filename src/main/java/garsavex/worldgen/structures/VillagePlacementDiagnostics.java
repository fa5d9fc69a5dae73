/*
 * Keeps the latest placement reason per ID for each RandomState, so diagnostics can report why a
 * village was or wasn't placed. Weak keys let a RandomState's records disappear once it is no
 * longer referenced elsewhere.
 */
package garsavex.worldgen.structures;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.RandomState;

/** Records the latest village placement reason per id, kept per RandomState. */
public final class VillagePlacementDiagnostics {
    /**
     * Both methods lock this map explicitly because computeIfAbsent and chained lookups are
     * compound operations.
     */
    private static final Map<RandomState, Map<String, String>> OBSERVATIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VillagePlacementDiagnostics() {}

    public static void record(RandomState noise, String id, String reason) {
        synchronized (OBSERVATIONS) {
            OBSERVATIONS.computeIfAbsent(noise, n -> new ConcurrentHashMap<>())
                    .put(id, reason);
        }
    }
    /**
     * IDs with no recorded reason report "pending_native_generation", including those under a
     * RandomState never seen.
     */
    public static String observation(RandomState noise, String id) {
        synchronized (OBSERVATIONS) {
            return OBSERVATIONS.getOrDefault(noise, Map.of())
                               .getOrDefault(id, "pending_native_generation");
        }
    }
}
