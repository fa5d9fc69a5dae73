/*
 * Counts, per server world, the fluid callbacks seen while a trace is open, and ties water
 * callbacks back to positions that were explicitly scheduled. begin opens or replaces a world's
 * trace, scheduled and callback feed it, and end removes it and returns a Counters snapshot. All
 * synchronize on the class, and the volatile active flag says whether any world is still traced.
 */
package garsavex.validation;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Diagnostic counters for scheduled fluid positions and fluid callbacks per world. */
public final class HydrologyFluidTrace {

    public record Counters(
        long total,
        long water,
        long lava,
        long explicitlyScheduledWaterPositions,
        int scheduledPositions
    ) {}

    private static final class Trace {
        long total;
        long water;
        long lava;
        long matched;
        int scheduled;
        /**
         * Packed BlockPos longs of scheduled positions that are still waiting for a water
         * callback.
         */
        final Set<Long> positions = new HashSet<>();
    }

    private static final Map<ServerLevel, Trace> ACTIVE =
        new IdentityHashMap<>();
    private static volatile boolean active;

    private HydrologyFluidTrace() {}

    public static boolean active() { return active; }

    public static synchronized void begin(ServerLevel world) {
        ACTIVE.put(world, new Trace());
        active = true;
    }

    public static synchronized void scheduled(ServerLevel world, BlockPos pos) {
        Trace trace = ACTIVE.get(world);
        // A position counts toward scheduled only when it is not already pending. A water callback
        // removes it, so scheduling the same position again after that counts it a second time.
        if (trace != null && trace.positions.add(pos.asLong())) {
            trace.scheduled++;
        }
    }

    public static synchronized void callback(
        ServerLevel world,
        BlockPos pos,
        Fluid fluid
    ) {
        Trace trace = ACTIVE.get(world);
        if (trace == null) {
            return;
        }
        trace.total++;
        if (fluid.isSame(Fluids.WATER)) {
            trace.water++;
            // Removing the position lets each scheduling match at most one callback. A match also
            // needs the world's current fluid state at that position to be the same fluid.
            if (trace.positions.remove(pos.asLong())
                && world.getFluidState(pos).is(fluid)) {
                trace.matched++;
            }
        } else if (fluid.isSame(Fluids.LAVA)) {
            trace.lava++;
        }
    }

    public static synchronized Counters end(ServerLevel world) {
        Trace trace = ACTIVE.remove(world);
        active = !ACTIVE.isEmpty();
        // A world that was never begun, or has already ended, gets all-zero counters.
        if (trace == null) {
            return new Counters(0, 0, 0, 0, 0);
        }
        return new Counters(
            trace.total,
            trace.water,
            trace.lava,
            trace.matched,
            trace.scheduled
        );
    }
}
