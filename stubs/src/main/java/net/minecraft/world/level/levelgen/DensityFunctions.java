// Stand-in for Minecraft's DensityFunctions: the game's density function types that the shipped data names
// (constants, gradients, noise) evaluated directly and registered under their ids, and the beardifier marker.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    private static final Codec<DensityFunction> DISPATCH = BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
            .dispatch(function -> function.codec().codec(), codec -> codec);

    static Codec<DensityFunction> dispatchCodec() {
        return DISPATCH;
    }

    static {
        // Only these four types are registered; the game's registry also holds the combining types
        // such as add, mul, interpolated and range_choice, so data naming them fails to decode
        // against this stub.
        register("constant", Constant.CODEC);
        register("y_clamped_gradient", YClampedGradient.CODEC);
        register("noise", Noise.CODEC);
        register("beardifier", BeardifierMarker.CODEC);
    }

    private static void register(String id, KeyDispatchDataCodec<? extends DensityFunction> codec) {
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, ResourceLocation.withDefaultNamespace(id), codec.codec());
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction zero() {
        return new Constant(0.0);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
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

    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        /**
         * Plain INT and DOUBLE fields, so any y or value decodes; the game limits from_y and to_y
         * to twice the build limits and the two values to plus or minus one million.
         */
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

}
