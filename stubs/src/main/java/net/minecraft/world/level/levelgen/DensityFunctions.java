// Stand-in for Minecraft's DensityFunctions: the game's density function types (constants, arithmetic,
// gradients, noise, markers, range choice, splines) evaluated directly, and registered under their ids.
// Cache and interpolation markers pass their argument through: every point is computed exactly.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.ToFloatFunction;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    private static final Codec<DensityFunction> DISPATCH = BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
            .dispatch(function -> function.codec().codec(), codec -> codec);

    static Codec<DensityFunction> dispatchCodec() {
        return DISPATCH;
    }

    static {
        register("constant", Constant.CODEC);
        register("add", Ap2.Type.ADD.codec);
        register("mul", Ap2.Type.MUL.codec);
        register("min", Ap2.Type.MIN.codec);
        register("max", Ap2.Type.MAX.codec);
        for (Mapped.Type type : Mapped.Type.values()) register(type.id, type.codec);
        register("clamp", Clamp.CODEC);
        register("y_clamped_gradient", YClampedGradient.CODEC);
        register("noise", Noise.CODEC);
        register("shifted_noise", ShiftedNoise.CODEC);
        register("shift_a", ShiftA.CODEC);
        register("shift_b", ShiftB.CODEC);
        register("shift", Shift.CODEC);
        for (Marker.Type type : Marker.Type.values()) register(type.id, type.codec);
        register("blend_alpha", BlendAlpha.CODEC);
        register("blend_offset", BlendOffset.CODEC);
        register("blend_density", BlendDensity.CODEC);
        register("beardifier", BeardifierMarker.CODEC);
        register("range_choice", RangeChoice.CODEC);
        register("spline", Spline.CODEC);
    }

    /** Forces the game's types into the registry. */
    public static void bootstrap() {
    }

    private static void register(String id, KeyDispatchDataCodec<? extends DensityFunction> codec) {
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, ResourceLocation.withDefaultNamespace(id), codec.codec());
    }

    private static <O> RecordCodecBuilder<O, DensityFunction> argument(String name, java.util.function.Function<O, DensityFunction> getter) {
        return DensityFunction.HOLDER_HELPER_CODEC.fieldOf(name).forGetter(getter);
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction zero() {
        return new Constant(0.0);
    }

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.ADD, a, b);
    }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.MUL, a, b);
    }

    public static DensityFunction min(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.MIN, a, b);
    }

    public static DensityFunction max(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.MAX, a, b);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public static DensityFunction noise(Holder<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters> noise,
            double xzScale, double yScale) {
        return new Noise(new DensityFunction.NoiseHolder(noise), xzScale, yScale);
    }

    public static DensityFunction noise(Holder<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters> noise) {
        return noise(noise, 1.0, 1.0);
    }

    public static DensityFunction interpolated(DensityFunction input) {
        return new Marker(Marker.Type.INTERPOLATED, input);
    }

    public static DensityFunction flatCache(DensityFunction input) {
        return new Marker(Marker.Type.FLAT_CACHE, input);
    }

    public static DensityFunction cache2d(DensityFunction input) {
        return new Marker(Marker.Type.CACHE_2D, input);
    }

    public static DensityFunction cacheOnce(DensityFunction input) {
        return new Marker(Marker.Type.CACHE_ONCE, input);
    }

    public static DensityFunction rangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
            DensityFunction whenInRange, DensityFunction whenOutOfRange) {
        return new RangeChoice(input, minInclusive, maxExclusive, whenInRange, whenOutOfRange);
    }

    public static DensityFunction lerp(DensityFunction delta, DensityFunction start, DensityFunction end) {
        return add(start, mul(delta, add(end, mul(start, constant(-1.0)))));
    }

    static DensityFunction map(DensityFunction input, Mapped.Type type) {
        return new Mapped(type, input);
    }

    /** A function registered or written elsewhere, evaluated through its holder. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return function.value().compute(context);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            function.value().fillArray(values, provider);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }

        @Override
        public double minValue() {
            return function.isBound() ? function.value().minValue() : Double.NEGATIVE_INFINITY;
        }

        @Override
        public double maxValue() {
            return function.isBound() ? function.value().maxValue() : Double.POSITIVE_INFINITY;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("Calling .codec() on HolderHolder");
        }
    }

    public record Constant(double value) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(
                Codec.doubleRange(-1000000.0, 1000000.0).xmap(Constant::new, Constant::value));

        @Override
        public double compute(FunctionContext context) {
            return value;
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record Ap2(Type type, DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        public enum Type {
            ADD, MUL, MIN, MAX;

            final KeyDispatchDataCodec<Ap2> codec = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                    argument("argument1", Ap2::argument1), argument("argument2", Ap2::argument2))
                    .apply(i, (a, b) -> new Ap2(this, a, b))));
        }

        @Override
        public double compute(FunctionContext context) {
            double a = argument1.compute(context);
            return switch (type) {
                case ADD -> a + argument2.compute(context);
                // Like the game, a zero first factor skips the second.
                case MUL -> a == 0.0 ? 0.0 : a * argument2.compute(context);
                case MIN -> a < argument2.minValue() ? a : Math.min(a, argument2.compute(context));
                case MAX -> a > argument2.maxValue() ? a : Math.max(a, argument2.compute(context));
            };
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Ap2(type, argument1.mapAll(visitor), argument2.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            double a1 = argument1.minValue(), a2 = argument2.minValue(), b1 = argument1.maxValue(), b2 = argument2.maxValue();
            return switch (type) {
                case ADD -> a1 + a2;
                case MUL -> Math.min(Math.min(a1 * a2, a1 * b2), Math.min(b1 * a2, b1 * b2));
                case MIN, MAX -> type == Type.MIN ? Math.min(a1, a2) : Math.max(a1, a2);
            };
        }

        @Override
        public double maxValue() {
            double a1 = argument1.minValue(), a2 = argument2.minValue(), b1 = argument1.maxValue(), b2 = argument2.maxValue();
            return switch (type) {
                case ADD -> b1 + b2;
                case MUL -> Math.max(Math.max(a1 * a2, a1 * b2), Math.max(b1 * a2, b1 * b2));
                case MIN, MAX -> type == Type.MIN ? Math.min(b1, b2) : Math.max(b1, b2);
            };
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return type.codec;
        }
    }

    public record Mapped(Type type, DensityFunction input) implements DensityFunction {
        public enum Type {
            ABS("abs"), SQUARE("square"), CUBE("cube"), HALF_NEGATIVE("half_negative"),
            QUARTER_NEGATIVE("quarter_negative"), SQUEEZE("squeeze");

            final String id;
            final KeyDispatchDataCodec<Mapped> codec;

            Type(String id) {
                this.id = id;
                this.codec = KeyDispatchDataCodec.of(DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument")
                        .xmap(input -> new Mapped(this, input), Mapped::input));
            }

            double apply(double x) {
                return switch (this) {
                    case ABS -> Math.abs(x);
                    case SQUARE -> x * x;
                    case CUBE -> x * x * x;
                    case HALF_NEGATIVE -> x > 0.0 ? x : x * 0.5;
                    case QUARTER_NEGATIVE -> x > 0.0 ? x : x * 0.25;
                    case SQUEEZE -> {
                        double c = Math.max(-1.0, Math.min(1.0, x));
                        yield c / 2.0 - c * c * c / 24.0;
                    }
                };
            }
        }

        @Override
        public double compute(FunctionContext context) {
            return type.apply(input.compute(context));
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Mapped(type, input.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            double a = type.apply(input.minValue()), b = type.apply(input.maxValue());
            return type == Type.ABS || type == Type.SQUARE ? Math.max(0.0, Math.min(a, b)) : Math.min(a, b);
        }

        @Override
        public double maxValue() {
            return Math.max(type.apply(input.minValue()), type.apply(input.maxValue()));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return type.codec;
        }
    }

    public record Clamp(DensityFunction input, double minValue, double maxValue) implements DensityFunction {
        static final KeyDispatchDataCodec<Clamp> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                DensityFunction.DIRECT_CODEC.fieldOf("input").forGetter(Clamp::input),
                Codec.DOUBLE.fieldOf("min").forGetter(Clamp::minValue),
                Codec.DOUBLE.fieldOf("max").forGetter(Clamp::maxValue)).apply(i, Clamp::new)));

        @Override
        public double compute(FunctionContext context) {
            return Math.max(minValue, Math.min(maxValue, input.compute(context)));
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Clamp(input.mapAll(visitor), minValue, maxValue));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<YClampedGradient> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
                Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)).apply(i, YClampedGradient::new)));

        @Override
        public double compute(FunctionContext context) {
            double t = (context.blockY() - fromY) / (double) (toY - fromY);
            t = Math.max(0.0, Math.min(1.0, t));
            return fromValue + t * (toValue - fromValue);
        }

        @Override
        public double minValue() {
            return Math.min(fromValue, toValue);
        }

        @Override
        public double maxValue() {
            return Math.max(fromValue, toValue);
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record Noise(NoiseHolder noise, double xzScale, double yScale) implements DensityFunction {
        static final KeyDispatchDataCodec<Noise> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                NoiseHolder.CODEC.fieldOf("noise").forGetter(Noise::noise),
                Codec.DOUBLE.optionalFieldOf("xz_scale", 1.0).forGetter(Noise::xzScale),
                Codec.DOUBLE.optionalFieldOf("y_scale", 1.0).forGetter(Noise::yScale)).apply(i, Noise::new)));

        @Override
        public double compute(FunctionContext context) {
            return noise.getValue(context.blockX() * xzScale, context.blockY() * yScale, context.blockZ() * xzScale);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale));
        }

        @Override
        public double minValue() {
            return -maxValue();
        }

        @Override
        public double maxValue() {
            return noise.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ, double xzScale,
            double yScale, NoiseHolder noise) implements DensityFunction {
        static final KeyDispatchDataCodec<ShiftedNoise> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                argument("shift_x", ShiftedNoise::shiftX), argument("shift_y", ShiftedNoise::shiftY),
                argument("shift_z", ShiftedNoise::shiftZ),
                Codec.DOUBLE.fieldOf("xz_scale").forGetter(ShiftedNoise::xzScale),
                Codec.DOUBLE.fieldOf("y_scale").forGetter(ShiftedNoise::yScale),
                NoiseHolder.CODEC.fieldOf("noise").forGetter(ShiftedNoise::noise)).apply(i, ShiftedNoise::new)));

        @Override
        public double compute(FunctionContext context) {
            double x = context.blockX() * xzScale + shiftX.compute(context);
            double y = context.blockY() * yScale + shiftY.compute(context);
            double z = context.blockZ() * xzScale + shiftZ.compute(context);
            return noise.getValue(x, y, z);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new ShiftedNoise(shiftX.mapAll(visitor), shiftY.mapAll(visitor), shiftZ.mapAll(visitor),
                    xzScale, yScale, visitor.visitNoise(noise)));
        }

        @Override
        public double minValue() {
            return -maxValue();
        }

        @Override
        public double maxValue() {
            return noise.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    /** The offset noises: four times the noise at a quarter of the position, on two axes (a, b) or all three. */
    interface ShiftNoise extends DensityFunction {
        NoiseHolder offsetNoise();

        default double offset(double x, double y, double z) {
            return offsetNoise().getValue(x * 0.25, y * 0.25, z * 0.25) * 4.0;
        }

        @Override
        default void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        default double minValue() {
            return -maxValue();
        }

        @Override
        default double maxValue() {
            return offsetNoise().maxValue() * 4.0;
        }
    }

    public record ShiftA(NoiseHolder offsetNoise) implements ShiftNoise {
        static final KeyDispatchDataCodec<ShiftA> CODEC = KeyDispatchDataCodec.of(NoiseHolder.CODEC.fieldOf("argument")
                .xmap(ShiftA::new, ShiftA::offsetNoise));

        @Override
        public double compute(FunctionContext context) {
            return offset(context.blockX(), 0.0, context.blockZ());
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new ShiftA(visitor.visitNoise(offsetNoise)));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record ShiftB(NoiseHolder offsetNoise) implements ShiftNoise {
        static final KeyDispatchDataCodec<ShiftB> CODEC = KeyDispatchDataCodec.of(NoiseHolder.CODEC.fieldOf("argument")
                .xmap(ShiftB::new, ShiftB::offsetNoise));

        @Override
        public double compute(FunctionContext context) {
            return offset(context.blockZ(), context.blockX(), 0.0);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new ShiftB(visitor.visitNoise(offsetNoise)));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record Shift(NoiseHolder offsetNoise) implements ShiftNoise {
        static final KeyDispatchDataCodec<Shift> CODEC = KeyDispatchDataCodec.of(NoiseHolder.CODEC.fieldOf("argument")
                .xmap(Shift::new, Shift::offsetNoise));

        @Override
        public double compute(FunctionContext context) {
            return offset(context.blockX(), context.blockY(), context.blockZ());
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Shift(visitor.visitNoise(offsetNoise)));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    /** Cache and interpolation hints; here they evaluate their argument exactly. */
    public record Marker(Type type, DensityFunction wrapped) implements DensityFunction {
        public enum Type {
            INTERPOLATED("interpolated"), FLAT_CACHE("flat_cache"), CACHE_2D("cache_2d"), CACHE_ONCE("cache_once"),
            CACHE_ALL_IN_CELL("cache_all_in_cell");

            final String id;
            final KeyDispatchDataCodec<Marker> codec;

            Type(String id) {
                this.id = id;
                this.codec = KeyDispatchDataCodec.of(DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument")
                        .xmap(input -> new Marker(this, input), Marker::wrapped));
            }
        }

        @Override
        public double compute(FunctionContext context) {
            return wrapped.compute(context);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            wrapped.fillArray(values, provider);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Marker(type, wrapped.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return wrapped.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return type.codec;
        }
    }

    /** Without old-world blending the blend alpha is 1 and the offset 0. */
    public enum BlendAlpha implements DensityFunction.SimpleFunction {
        INSTANCE;

        static final KeyDispatchDataCodec<BlendAlpha> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(INSTANCE));

        @Override
        public double compute(FunctionContext context) {
            return 1.0;
        }

        @Override
        public double minValue() {
            return 1.0;
        }

        @Override
        public double maxValue() {
            return 1.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public enum BlendOffset implements DensityFunction.SimpleFunction {
        INSTANCE;

        static final KeyDispatchDataCodec<BlendOffset> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(INSTANCE));

        @Override
        public double compute(FunctionContext context) {
            return 0.0;
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return 0.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record BlendDensity(DensityFunction input) implements DensityFunction {
        static final KeyDispatchDataCodec<BlendDensity> CODEC = KeyDispatchDataCodec.of(
                DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument").xmap(BlendDensity::new, BlendDensity::input));

        @Override
        public double compute(FunctionContext context) {
            return context.getBlender().blendDensity(context, input.compute(context));
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new BlendDensity(input.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return Double.NEGATIVE_INFINITY;
        }

        @Override
        public double maxValue() {
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    /** Where structures add their terrain adjustment; a chunk sampler puts its own beardifier here. */
    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
        KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of(MapCodec.<DensityFunction>unit(() -> BeardifierMarker.INSTANCE));

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        static final KeyDispatchDataCodec<DensityFunction> CODEC = BeardifierOrMarker.CODEC;

        @Override
        public double compute(FunctionContext context) {
            return 0.0;
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return 0.0;
        }
    }

    public record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
            DensityFunction whenInRange, DensityFunction whenOutOfRange) implements DensityFunction {
        static final KeyDispatchDataCodec<RangeChoice> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                argument("input", RangeChoice::input),
                Codec.DOUBLE.fieldOf("min_inclusive").forGetter(RangeChoice::minInclusive),
                Codec.DOUBLE.fieldOf("max_exclusive").forGetter(RangeChoice::maxExclusive),
                argument("when_in_range", RangeChoice::whenInRange),
                argument("when_out_of_range", RangeChoice::whenOutOfRange)).apply(i, RangeChoice::new)));

        @Override
        public double compute(FunctionContext context) {
            double value = input.compute(context);
            return value >= minInclusive && value < maxExclusive ? whenInRange.compute(context) : whenOutOfRange.compute(context);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new RangeChoice(input.mapAll(visitor), minInclusive, maxExclusive,
                    whenInRange.mapAll(visitor), whenOutOfRange.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return Math.min(whenInRange.minValue(), whenOutOfRange.minValue());
        }

        @Override
        public double maxValue() {
            return Math.max(whenInRange.maxValue(), whenOutOfRange.maxValue());
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    /** A spline whose coordinates are density functions, written as the game writes it. */
    public record Spline(CubicSpline<Point, Coordinate> spline) implements DensityFunction {
        public record Point(FunctionContext context) {
        }

        public record Coordinate(Holder<DensityFunction> function) implements ToFloatFunction<Point> {
            @Override
            public float apply(Point point) {
                return (float) function.value().compute(point.context());
            }

            @Override
            public float minValue() {
                return function.isBound() ? (float) function.value().minValue() : Float.NEGATIVE_INFINITY;
            }

            @Override
            public float maxValue() {
                return function.isBound() ? (float) function.value().maxValue() : Float.POSITIVE_INFINITY;
            }

            Coordinate mapAll(Visitor visitor) {
                return new Coordinate(Holder.direct(function.value().mapAll(visitor)));
            }
        }

        private static final Codec<CubicSpline<Point, Coordinate>> SPLINE_CODEC = splineCodec();
        static final KeyDispatchDataCodec<Spline> CODEC = KeyDispatchDataCodec.of(SPLINE_CODEC.fieldOf("spline")
                .xmap(Spline::new, Spline::spline));

        private record SplinePoint(float location, CubicSpline<Point, Coordinate> value, float derivative) {
        }

        private static Codec<CubicSpline<Point, Coordinate>> splineCodec() {
            @SuppressWarnings("unchecked")
            Codec<CubicSpline<Point, Coordinate>>[] self = new Codec[1];
            Codec<CubicSpline<Point, Coordinate>> lazy = new Codec<>() {
                @Override
                public com.mojang.serialization.DataResult<CubicSpline<Point, Coordinate>> read(
                        com.mojang.serialization.DynamicOps<?> ops, com.google.gson.JsonElement input) {
                    return self[0].read(ops, input);
                }

                @Override
                public com.mojang.serialization.DataResult<com.google.gson.JsonElement> write(
                        com.mojang.serialization.DynamicOps<?> ops, CubicSpline<Point, Coordinate> value) {
                    return self[0].write(ops, value);
                }
            };
            Codec<SplinePoint> point = RecordCodecBuilder.create(i -> i.group(
                    Codec.FLOAT.fieldOf("location").forGetter(SplinePoint::location),
                    lazy.fieldOf("value").forGetter(SplinePoint::value),
                    Codec.FLOAT.fieldOf("derivative").forGetter(SplinePoint::derivative)).apply(i, SplinePoint::new));
            record Multi(Coordinate coordinate, java.util.List<SplinePoint> points) {
            }
            Codec<Multi> multi = RecordCodecBuilder.create(i -> i.group(
                    DensityFunction.CODEC.xmap(Coordinate::new, Coordinate::function).fieldOf("coordinate").forGetter(Multi::coordinate),
                    point.listOf().fieldOf("points").forGetter(Multi::points)).apply(i, Multi::new));
            self[0] = new Codec<>() {
                @Override
                public com.mojang.serialization.DataResult<CubicSpline<Point, Coordinate>> read(
                        com.mojang.serialization.DynamicOps<?> ops, com.google.gson.JsonElement input) {
                    if (input != null && input.isJsonPrimitive()) {
                        return Codec.FLOAT.read(ops, input).map(CubicSpline::constant);
                    }
                    return multi.read(ops, input).map(value -> {
                        CubicSpline.Builder<Point, Coordinate> builder = CubicSpline.builder(value.coordinate());
                        for (SplinePoint p : value.points()) builder.addPoint(p.location(), p.value(), p.derivative());
                        return builder.build();
                    });
                }

                @Override
                public com.mojang.serialization.DataResult<com.google.gson.JsonElement> write(
                        com.mojang.serialization.DynamicOps<?> ops, CubicSpline<Point, Coordinate> value) {
                    if (value instanceof CubicSpline.Constant<Point, Coordinate> constant) {
                        return com.mojang.serialization.DataResult.success(new com.google.gson.JsonPrimitive(constant.value()));
                    }
                    CubicSpline.Multipoint<Point, Coordinate> m = (CubicSpline.Multipoint<Point, Coordinate>) value;
                    java.util.List<SplinePoint> points = new java.util.ArrayList<>();
                    for (int k = 0; k < m.locations().length; k++) {
                        points.add(new SplinePoint(m.locations()[k], m.values().get(k), m.derivatives()[k]));
                    }
                    return multi.write(ops, new Multi(m.coordinate(), points));
                }
            };
            return self[0];
        }

        private static CubicSpline<Point, Coordinate> mapSpline(CubicSpline<Point, Coordinate> spline, Visitor visitor) {
            if (!(spline instanceof CubicSpline.Multipoint<Point, Coordinate> m)) return spline;
            CubicSpline.Builder<Point, Coordinate> builder = CubicSpline.builder(m.coordinate().mapAll(visitor));
            for (int k = 0; k < m.locations().length; k++) {
                builder.addPoint(m.locations()[k], mapSpline(m.values().get(k), visitor), m.derivatives()[k]);
            }
            return builder.build();
        }

        @Override
        public double compute(FunctionContext context) {
            return spline.apply(new Point(context));
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Spline(mapSpline(spline, visitor)));
        }

        @Override
        public double minValue() {
            return spline.minValue();
        }

        @Override
        public double maxValue() {
            return spline.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }
}
