// Stand-in for Minecraft's Climate: climate parameters quantized to longs, parameter ranges, and the sampler
// that reads the climate density functions of a seeded router.
package net.minecraft.world.level.biome;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    private Climate() {
    }

    public static long quantizeCoord(float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    public static float unquantizeCoord(long value) {
        return value / QUANTIZATION_FACTOR;
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
    }

    /** A closed range, written as one number or as [min, max]. */
    public record Parameter(long min, long max) {
        public static final Codec<Parameter> CODEC = Codec.of(json -> {
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                return DataResult.success(point(json.getAsFloat()));
            }
            if (json.isJsonArray() && json.getAsJsonArray().size() == 2) {
                // A non-number element makes getAsFloat throw here, where Minecraft's parameter
                // codec would give an error result.
                float min = json.getAsJsonArray().get(0).getAsFloat();
                float max = json.getAsJsonArray().get(1).getAsFloat();
                return min <= max ? DataResult.success(span(min, max))
                        : DataResult.error(() -> "Range has to be smaller or equal to max: " + json);
            }
            return DataResult.error(() -> "Not a climate parameter: " + json);
        }, parameter -> {
            if (parameter.min == parameter.max) return new JsonPrimitive(unquantizeCoord(parameter.min));
            JsonArray array = new JsonArray();
            array.add(unquantizeCoord(parameter.min));
            array.add(unquantizeCoord(parameter.max));
            return array;
        });

        public static Parameter point(float value) {
            return span(value, value);
        }

        public static Parameter span(float min, float max) {
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        public long distance(long value) {
            return value < min ? min - value : value > max ? value - max : 0;
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
        public static final Codec<ParameterPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Parameter.CODEC.fieldOf("temperature").forGetter(ParameterPoint::temperature),
                Parameter.CODEC.fieldOf("humidity").forGetter(ParameterPoint::humidity),
                Parameter.CODEC.fieldOf("continentalness").forGetter(ParameterPoint::continentalness),
                Parameter.CODEC.fieldOf("erosion").forGetter(ParameterPoint::erosion),
                Parameter.CODEC.fieldOf("depth").forGetter(ParameterPoint::depth),
                Parameter.CODEC.fieldOf("weirdness").forGetter(ParameterPoint::weirdness),
                Codec.floatRange(0.0F, 1.0F).fieldOf("offset").xmap(Climate::quantizeCoord, Climate::unquantizeCoord)
                        .forGetter(ParameterPoint::offset)).apply(i, ParameterPoint::new));

        /** Squared distance from a target to this point's ranges. */
        public long fitness(TargetPoint target) {
            long[] d = {temperature.distance(target.temperature()), humidity.distance(target.humidity()),
                    continentalness.distance(target.continentalness()), erosion.distance(target.erosion()),
                    depth.distance(target.depth()), weirdness.distance(target.weirdness()), offset};
            long sum = 0;
            for (long value : d) sum += value * value;
            return sum;
        }
    }

    /** Reads the climate at a quart position from the six climate functions of a seeded router. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
            DensityFunction erosion, DensityFunction depth, DensityFunction weirdness, List<ParameterPoint> spawnTarget) {
        /**
         * Minecraft's Sampler also picks a spawn position from spawnTarget through
         * findSpawnPosition; this one only reads the six functions at a point.
         */
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return target((float) temperature.compute(at), (float) humidity.compute(at),
                    (float) continentalness.compute(at), (float) erosion.compute(at), (float) depth.compute(at),
                    (float) weirdness.compute(at));
        }
    }
}
