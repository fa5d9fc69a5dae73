// Stand-in for Minecraft's CubicSpline: a Hermite spline over one coordinate whose point values may be
// nested splines; beyond the end points it continues along the end derivative.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
    static <C, I extends ToFloatFunction<C>> Builder<C, I> builder(I coordinate) {
        return new Builder<>(coordinate);
    }

    record Constant<C, I extends ToFloatFunction<C>>(float value) implements CubicSpline<C, I> {
        @Override
        public float apply(C context) {
            return value;
        }
    }

    record Multipoint<C, I extends ToFloatFunction<C>>(I coordinate, float[] locations,
            List<CubicSpline<C, I>> values, float[] derivatives) implements CubicSpline<C, I> {
        @Override
        public float apply(C context) {
            float at = coordinate.apply(context);
            int last = locations.length - 1;
            if (at <= locations[0]) {
                return values.get(0).apply(context) + derivatives[0] * (at - locations[0]);
            }
            if (at >= locations[last]) {
                return values.get(last).apply(context) + derivatives[last] * (at - locations[last]);
            }
            int i = 0;
            while (at >= locations[i + 1]) i++;
            float width = locations[i + 1] - locations[i];
            float t = (at - locations[i]) / width;
            float y0 = values.get(i).apply(context);
            float y1 = values.get(i + 1).apply(context);
            // Cubic Hermite basis with tangents scaled to the interval.
            float t2 = t * t, t3 = t2 * t;
            return (2 * t3 - 3 * t2 + 1) * y0 + (t3 - 2 * t2 + t) * derivatives[i] * width
                    + (-2 * t3 + 3 * t2) * y1 + (t3 - t2) * derivatives[i + 1] * width;
        }
    }

    final class Builder<C, I extends ToFloatFunction<C>> {
        private final I coordinate;
        private final List<Float> locations = new ArrayList<>();
        private final List<CubicSpline<C, I>> values = new ArrayList<>();
        private final List<Float> derivatives = new ArrayList<>();

        Builder(I coordinate) {
            this.coordinate = coordinate;
        }

        public Builder<C, I> addPoint(float location, float value) {
            return addPoint(location, new Constant<>(value), 0.0F);
        }

        public Builder<C, I> addPoint(float location, float value, float derivative) {
            return addPoint(location, new Constant<>(value), derivative);
        }

        public Builder<C, I> addPoint(float location, CubicSpline<C, I> value) {
            return addPoint(location, value, 0.0F);
        }

        public Builder<C, I> addPoint(float location, CubicSpline<C, I> value, float derivative) {
            if (!locations.isEmpty() && location <= locations.get(locations.size() - 1)) {
                throw new IllegalArgumentException("Please register points in ascending order");
            }
            locations.add(location);
            values.add(value);
            derivatives.add(derivative);
            return this;
        }

        public CubicSpline<C, I> build() {
            if (locations.isEmpty()) throw new IllegalStateException("No elements added");
            float[] at = new float[locations.size()];
            float[] slopes = new float[derivatives.size()];
            for (int i = 0; i < at.length; i++) {
                at[i] = locations.get(i);
                slopes[i] = derivatives.get(i);
            }
            return new Multipoint<>(coordinate, at, List.copyOf(values), slopes);
        }
    }
}
