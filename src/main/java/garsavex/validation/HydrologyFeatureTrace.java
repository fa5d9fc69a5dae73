/*
 * Records, per server world, the spring features placed while a trace is open, so a validation
 * pass can later ask which springs fell inside an area. begin opens or replaces a world's trace,
 * spring appends to it, near reads a filtered list and end discards it. All four synchronize on
 * the class. The volatile active flag tells whether any trace is open and can be read without the
 * lock as a cheap check before calling spring.
 */
package garsavex.validation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class HydrologyFeatureTrace {

    public record Spring(int x, int y, int z, String fluid) {}

    private static final class Trace {
        final List<Spring> springs = new ArrayList<>();
        int dropped;
    }

    private static final Map<ServerLevel, Trace> WORLDS =
        new IdentityHashMap<>();
    private static volatile boolean active;

    private HydrologyFeatureTrace() {}

    public static boolean active() { return active; }

    public static synchronized void begin(ServerLevel world) {
        WORLDS.put(world, new Trace());
        active = true;
    }

    public static synchronized void spring(
        ServerLevel world,
        BlockPos pos,
        String fluid
    ) {
        Trace trace = WORLDS.get(world);
        if (trace == null) {
            return;
        }
        // Each world keeps at most 8192 springs. Later ones only increase dropped, which near
        // reports so a reader can tell the list was cut off.
        if (trace.springs.size() < 8192) {
            trace.springs.add(new Spring(
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                fluid
            ));
        } else {
            trace.dropped++;
        }
    }

    public static synchronized Map<String, Object> near(
        ServerLevel world,
        int x,
        int z,
        int size,
        int halo
    ) {
        Trace trace = WORLDS.get(world);
        if (trace == null) {
            return Map.of();
        }
        // The window is half-open and widened by halo on every side. For example, x=0, size=16 and
        // halo=8 keep springs with x from -8 to 23, and z is filtered the same way.
        return Map.of(
            "native_spring_features",
            trace.springs.stream()
                .filter(s -> s.x >= x - halo && s.x < x + size + halo
                    && s.z >= z - halo && s.z < z + size + halo)
                .toList(),
            "trace_dropped_records",
            trace.dropped
        );
    }

    public static synchronized void end(ServerLevel world) {
        WORLDS.remove(world);
        active = !WORLDS.isEmpty();
    }
}
