// Stand-in for the Exotic Worlds API's LoopSpans: the chunk span [min, max) a dimension loops over
// on one axis.
package com.exoticworlds.api.v1.shape;

import net.minecraft.core.Direction;

public record LoopSpans(Direction.Axis axis, int min, int max) {
    public LoopSpans {
        if (min >= max) throw new IllegalArgumentException("Empty loop span " + min + ".." + max);
    }

    public static LoopSpans of(Direction.Axis axis, int min, int max) {
        return new LoopSpans(axis, min, max);
    }

    /** A span of the given width centred on chunk 0. */
    public static LoopSpans ofWidth(Direction.Axis axis, int width) {
        return new LoopSpans(axis, -width / 2, width / 2);
    }

    /** Both ends divided by the factor, truncating toward zero. */
    public LoopSpans scaledDown(int factor) {
        return new LoopSpans(axis, min / factor, max / factor);
    }
}
