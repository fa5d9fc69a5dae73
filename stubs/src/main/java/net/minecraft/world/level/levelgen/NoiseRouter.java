// Stand-in for Minecraft's NoiseRouter: the named density functions of a noise generator.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record NoiseRouter(DensityFunction barrierNoise, DensityFunction fluidLevelFloodednessNoise,
        DensityFunction fluidLevelSpreadNoise, DensityFunction lavaNoise, DensityFunction temperature,
        DensityFunction vegetation, DensityFunction continents, DensityFunction erosion, DensityFunction depth,
        DensityFunction ridges, DensityFunction initialDensityWithoutJaggedness, DensityFunction finalDensity,
        DensityFunction veinToggle, DensityFunction veinRidged, DensityFunction veinGap) {
    public static final Codec<NoiseRouter> CODEC = RecordCodecBuilder.create(i -> i.group(
            field("barrier", NoiseRouter::barrierNoise),
            field("fluid_level_floodedness", NoiseRouter::fluidLevelFloodednessNoise),
            field("fluid_level_spread", NoiseRouter::fluidLevelSpreadNoise),
            field("lava", NoiseRouter::lavaNoise),
            field("temperature", NoiseRouter::temperature),
            field("vegetation", NoiseRouter::vegetation),
            field("continents", NoiseRouter::continents),
            field("erosion", NoiseRouter::erosion),
            field("depth", NoiseRouter::depth),
            field("ridges", NoiseRouter::ridges),
            field("initial_density_without_jaggedness", NoiseRouter::initialDensityWithoutJaggedness),
            field("final_density", NoiseRouter::finalDensity),
            field("vein_toggle", NoiseRouter::veinToggle),
            field("vein_ridged", NoiseRouter::veinRidged),
            field("vein_gap", NoiseRouter::veinGap)).apply(i, NoiseRouter::new));

    private static RecordCodecBuilder<NoiseRouter, DensityFunction> field(String name,
            java.util.function.Function<NoiseRouter, DensityFunction> getter) {
        return DensityFunction.HOLDER_HELPER_CODEC.fieldOf(name).forGetter(getter);
    }

    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(barrierNoise.mapAll(visitor), fluidLevelFloodednessNoise.mapAll(visitor),
                fluidLevelSpreadNoise.mapAll(visitor), lavaNoise.mapAll(visitor), temperature.mapAll(visitor),
                vegetation.mapAll(visitor), continents.mapAll(visitor), erosion.mapAll(visitor), depth.mapAll(visitor),
                ridges.mapAll(visitor), initialDensityWithoutJaggedness.mapAll(visitor), finalDensity.mapAll(visitor),
                veinToggle.mapAll(visitor), veinRidged.mapAll(visitor), veinGap.mapAll(visitor));
    }
}
