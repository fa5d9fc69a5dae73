// Stand-in for the Exotic Worlds API's GenerationProbe: runs a sampler with coordinates folded
// into the level's loop.
package com.exoticworlds.api.v1.gen;

import net.minecraft.server.level.ServerLevel;

public final class GenerationProbe {
    private static final ThreadLocal<ServerLevel> FOLDING = new ThreadLocal<>();

    private GenerationProbe() {
    }

    /** The level whose fold is active on this thread, or null outside withFold. */
    public static ServerLevel folding() {
        return FOLDING.get();
    }

    public static void withFold(ServerLevel level, Runnable sampler) {
        ServerLevel previous = FOLDING.get();
        FOLDING.set(level);
        try {
            sampler.run();
        } finally {
            FOLDING.set(previous);
        }
    }
}
