// Stand-in for the Exotic Worlds API entry: the shape a level's generator was built with.
package com.exoticworlds.api.v1;

import com.exoticworlds.api.v1.shape.ShapeDimensions;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class ExoticWorldsApi {
    private ExoticWorldsApi() {
    }

    /** Empty for a level whose generator was not made by ShapeDimensions. */
    public static Optional<WorldShape> shapeOf(ServerLevel level) {
        return ShapeDimensions.shapeOf(level.getChunkSource().getGenerator());
    }
}
