// Stand-in for Minecraft's ToFloatFunction: a float-valued function of a context, with its value range.
package net.minecraft.util;

import java.util.function.Function;

public interface ToFloatFunction<C> {
    ToFloatFunction<Float> IDENTITY = createUnlimited(value -> value);

    float apply(C context);

    float minValue();

    float maxValue();

    static ToFloatFunction<Float> createUnlimited(java.util.function.Function<Float, Float> function) {
        return new ToFloatFunction<>() {
            @Override
            public float apply(Float context) {
                return function.apply(context);
            }

            @Override
            public float minValue() {
                return Float.NEGATIVE_INFINITY;
            }

            @Override
            public float maxValue() {
                return Float.POSITIVE_INFINITY;
            }
        };
    }

    /** This function applied to what {@code before} makes of the context. */
    default <C2> ToFloatFunction<C2> comap(Function<C2, C> before) {
        ToFloatFunction<C> self = this;
        return new ToFloatFunction<>() {
            @Override
            public float apply(C2 context) {
                return self.apply(before.apply(context));
            }

            @Override
            public float minValue() {
                return self.minValue();
            }

            @Override
            public float maxValue() {
                return self.maxValue();
            }
        };
    }
}
