// Stand-in for Minecraft's ToFloatFunction: a float-valued function of a context.
package net.minecraft.util;

import java.util.function.Function;

public interface ToFloatFunction<C> {
    ToFloatFunction<Float> IDENTITY = value -> value;

    float apply(C context);

    /** This function applied to what {@code before} makes of the context. */
    default <C2> ToFloatFunction<C2> comap(Function<C2, C> before) {
        return context -> apply(before.apply(context));
    }
}
