// Stand-in for the Exotic Worlds API's GenerationProbe: runs a sampler for a level; the stand-in's
// levels fold no coordinates, so the sampler runs as it is.
package com.exoticworlds.api.v1.gen;

import net.minecraft.server.level.ServerLevel;

public final class GenerationProbe {
    private GenerationProbe() {
    }

    public static void withFold(ServerLevel level, Runnable sampler) {
        sampler.run();
    }
}
