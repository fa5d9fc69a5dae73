// Stand-in for Minecraft's DensityFunction: a function of a block position, evaluated for real. Functions are
// written as a number (a constant), an id (a registered function) or an object dispatched on its "type" by
// the DENSITY_FUNCTION_TYPE registry.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    /** A number, or an object dispatched on "type". */
    Codec<DensityFunction> DIRECT_CODEC = new Codec<>() {
        @Override
        public DataResult<DensityFunction> read(DynamicOps<?> ops, JsonElement input) {
            if (input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber()) {
                return DataResult.success(DensityFunctions.constant(input.getAsDouble()));
            }
            return DensityFunctions.dispatchCodec().read(ops, input);
        }

        @Override
        public DataResult<JsonElement> write(DynamicOps<?> ops, DensityFunction value) {
            if (value instanceof DensityFunctions.Constant constant) return DataResult.success(new JsonPrimitive(constant.value()));
            return DensityFunctions.dispatchCodec().write(ops, value);
        }
    };
    Codec<Holder<DensityFunction>> CODEC = RegistryFileCodec.create(Registries.DENSITY_FUNCTION, DIRECT_CODEC);
    /** Every decoded function sits in a holder wrapper, as the game keeps them. */
    Codec<DensityFunction> HOLDER_HELPER_CODEC = CODEC.xmap(DensityFunctions.HolderHolder::new,
            function -> function instanceof DensityFunctions.HolderHolder holder ? holder.function() : Holder.direct(function));

    double compute(FunctionContext context);

    void fillArray(double[] values, ContextProvider provider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface ContextProvider {
        void fillAllDirectly(double[] values, DensityFunction function);
    }

    /** A function without children: filling and mapping act on itself only. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }

    /** Noise parameters and, once seeded, the noise built from them; unseeded noise reads as 0. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public static final Codec<NoiseHolder> CODEC = NormalNoise.NoiseParameters.CODEC.xmap(
                data -> new NoiseHolder(data, null), NoiseHolder::noiseData);

        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.getValue(x, y, z);
        }

        public double maxValue() {
            return noise == null ? 2.0 : noise.maxValue();
        }
    }
}
