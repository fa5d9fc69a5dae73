/*
 * Estimates land height and steepness near a coastline from the same inputs the terrain density
 * uses. Both entry points sample erosion and weirdness from the noise router at sea level and run
 * the overworld offset spline with fixed continentalness. They then compute
 * EarthTerrainDensity.lowlandTarget and, when a mountain dataset is configured, add
 * EarthMountainTerrain's uplift softened by limitUplift. estimate first moves a sea column onto
 * nearby land, then compares the height at the shoreline with a sample up to 16 blocks inland to
 * get a slope and a rocky flag. surfaceHeight returns the height of one column where it stands.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

import net.minecraft.data.worldgen.TerrainProvider;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.ToFloatFunction;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouterData;

public final class EarthShoreRelief {
    private EarthShoreRelief() {
    }

    /**
     * Spline inputs are erosion and folded peaks-and-valleys.
     */
    private record Input(float erosion, float folded) {
    }

    /**
     * Continentalness is fixed at 0.10, so only erosion and the folded weirdness vary the spline,
     * and false selects the non-amplified variant.
     */
    private static final CubicSpline<Input, ToFloatFunction<Input>> OFFSET =
        TerrainProvider.overworldOffset(
            ToFloatFunction.IDENTITY.comap(input -> 0.10F),
            ToFloatFunction.IDENTITY.comap(Input::erosion),
            ToFloatFunction.IDENTITY.comap(Input::folded),
            false
        );

    /**
     * coastalHeight holds the inland anchor's height, not the shoreline's, and slope is the rise
     * per block inland.
     */
    public record Estimate(
        double coastalHeight,
        double slope,
        boolean rocky
    ) {
    }

    /**
     * Rockiness from geographic relief and ruggedness; both must be high for a non-zero result.
     */
    public static double geographicRockiness(final GeographicMountains.Fields mountains) {
        // The relief ramp starts at 250 and reaches 1 at 1000, and the ruggedness ramp runs from
        // 0.008 to 0.043.
        return MathUtils.smoothstep((mountains.relief() - 250.0) / 750.0)
            * MathUtils.smoothstep((mountains.ruggedness() - 0.008) / 0.035);
    }

    /**
     * Estimates the coastal height, slope and rockiness of a land column.  An ocean column is first
     * moved along the coast-distance gradient onto nearby land.
     */
    public static Estimate estimate(
        final EarthGeoData data,
        final GarsaVexConfig config,
        int x,
        int z,
        final EarthClimate.Environment environment,
        final Climate.Sampler noiseRouter
    ) {
        // Positive distance is land; zero or negative distance is treated as sea and triggers the
        // shoreward step.
        double coastDistance = data.getSignedCoastDistance(x + 0.5, z + 0.5);
        if (coastDistance <= 0.0) {
            // Central differences two blocks wide give the direction in which coast distance
            // grows.
            final double gradientX = data.getSignedCoastDistance(x + 1.5, z + 0.5)
                - data.getSignedCoastDistance(x - 0.5, z + 0.5);
            final double gradientZ = data.getSignedCoastDistance(x + 0.5, z + 1.5)
                - data.getSignedCoastDistance(x + 0.5, z - 0.5);
            final double length = Math.hypot(gradientX, gradientZ);
            // A nearly flat distance field gives no direction to walk, so the result is a flat
            // estimate at sea level.
            if (length < 0.01) {
                return new Estimate(config.seaLevel(), 0.0, false);
            }

            // Step past the coastline onto land, two blocks beyond the measured distance.
            final double travel = -coastDistance + 2.0;
            // With distance -3 the travel is 5, so a gradient pointing due +x moves x by 5 blocks.
            x += (int) Math.round(gradientX / length * travel);
            z += (int) Math.round(gradientZ / length * travel);
            coastDistance = data.getSignedCoastDistance(x + 0.5, z + 0.5);
            // If the step still ends at sea, the same flat fallback is used.
            if (coastDistance <= 0.0) {
                return new Estimate(config.seaLevel(), 0.0, false);
            }
        }

        final DensityFunction.SinglePointContext position = new DensityFunction.SinglePointContext(
            x,
            config.seaLevel(),
            z
        );
        final double erosion = noiseRouter.erosion().compute(position);
        final float peaksAndValleys =
            NoiseRouterData.peaksAndValleys((float) noiseRouter.weirdness().compute(position));
        // Subtracts the same constant that EarthMountainTerrain.uplift adds back for its plateau
        // term.
        final double offset = OFFSET.apply(new Input((float) erosion, peaksAndValleys))
            - 0.5037500262260437;

        // Heights at the shoreline and at an anchor up to 16 blocks inland.
        final double inlandDepth = EarthTerrainDensity.inlandDepth(
            x + 0.5,
            z + 0.5,
            data::getSignedCoastDistance
        );
        // Clamps the anchor to 0.5..16 blocks inland, so inlandDepth 40 gives 16 and inlandDepth 3
        // gives 3.
        final double anchorDistance = Math.max(0.5, Math.min(16.0, inlandDepth));
        // Both samples share inlandDepth and differ only in the distance argument.
        double coastHeight = EarthTerrainDensity.lowlandTarget(
            0.5,
            erosion,
            offset,
            config,
            environment.rockiness(),
            inlandDepth
        );
        double anchorHeight = EarthTerrainDensity.lowlandTarget(
            anchorDistance,
            erosion,
            offset,
            config,
            environment.rockiness(),
            inlandDepth
        );

        // Add the limited mountain uplift to both sample heights.
        double geographicRock = 0.0;
        // An empty mountain id means there is no uplift, and geographicRock stays 0.
        if (!config.mountainId().isEmpty()) {
            final double mountainFold =
                NoiseRouterData.peaksAndValleys((float) EarthMountainTerrain.ridge(
                    noiseRouter.weirdness(),
                    x,
                    config.seaLevel(),
                    z,
                    config
                ));
            final GeoCoordinate coordinate = data.mapper().blockCenterToGeo(x, z);
            final GeographicMountains.Fields mountainField =
                GeographicMountains.require(config.mountainId()).sample(
                    coordinate.latitude(), coordinate.longitude()
                );
            geographicRock = geographicRockiness(mountainField);
            // Uplift ramps with inland distance, so the shoreline and the anchor each get their
            // own uplift.
            final double coastUplift = EarthMountainTerrain.uplift(
                0.5,
                erosion,
                mountainFold,
                offset,
                mountainField,
                config
            );
            final double anchorUplift = EarthMountainTerrain.uplift(
                anchorDistance,
                erosion,
                mountainFold,
                offset,
                mountainField,
                config
            );
            // Each uplift is softened against its own baseline height.
            coastHeight += EarthMountainTerrain.limitUplift(coastHeight, coastUplift);
            anchorHeight += EarthMountainTerrain.limitUplift(anchorHeight, anchorUplift);
        }
        // The rise is divided by the gap from the 0.5 shoreline sample, at least 1; an anchor at
        // 16 gives a gap of 15.5.
        final double slope = (anchorHeight - coastHeight) / Math.max(1.0, anchorDistance - 0.5);

        // The steep rule needs the anchor more than 11 blocks above sea level and a rise over 0.55
        // per block, for example 9 blocks over 15.5, about 0.58.
        boolean rocky = anchorHeight > config.seaLevel() + 11 && slope > 0.55;
        if (config.biomeVersion() >= 7) {
            // Rugged geographic relief also counts as rocky at a much shallower slope.
            rocky |= geographicRock > 0.55
                && slope > 0.12
                && anchorHeight > config.seaLevel() + 3;
        }
        // The result reports the anchor's height, together with the slope and the rocky flag.
        return new Estimate(anchorHeight, slope, rocky);
    }

    /**
     * Surface height at the centre of one block, sampled directly without the shoreward step of
     * {@link #estimate}.
     */
    public static double surfaceHeight(
        final EarthGeoData data,
        final GarsaVexConfig config,
        final int x,
        final int z,
        final EarthClimate.Environment environment,
        final Climate.Sampler noiseRouter
    ) {
        final DensityFunction.SinglePointContext position = new DensityFunction.SinglePointContext(
            x,
            config.seaLevel(),
            z
        );
        final double erosion = noiseRouter.erosion().compute(position);
        final float peaksAndValleys =
            NoiseRouterData.peaksAndValleys((float) noiseRouter.weirdness().compute(position));
        final double offset = OFFSET.apply(new Input((float) erosion, peaksAndValleys))
            - 0.5037500262260437;
        // Unlike estimate, the column's own signed distance is used as is, including zero or
        // negative values.
        final double distance = data.getSignedCoastDistance(x + 0.5, z + 0.5);
        // At 32 or more the distance itself serves as inland depth and the neighbourhood search is
        // skipped; samples outside the dataset count as -1.
        final double inlandDepth = distance >= 32.0
            ? distance
            : EarthTerrainDensity.inlandDepth(
                x + 0.5,
                z + 0.5,
                (sampleX, sampleZ) -> data.contains((int) Math.floor(sampleX), (int) Math.floor(
                    sampleZ
                ))
                    ? data.getSignedCoastDistance(sampleX, sampleZ)
                    : -1.0
            );
        double height = EarthTerrainDensity.lowlandTarget(
            distance,
            erosion,
            offset,
            config,
            environment.rockiness(),
            inlandDepth
        );
        // This is the same mountain step as estimate, but it uses the column's real distance, so
        // sea and shoreline columns get no uplift.
        if (!config.mountainId().isEmpty()) {
            final double mountainFold =
                NoiseRouterData.peaksAndValleys((float) EarthMountainTerrain.ridge(
                    noiseRouter.weirdness(),
                    x,
                    config.seaLevel(),
                    z,
                    config
                ));
            final GeoCoordinate coordinate = data.mapper().blockCenterToGeo(x, z);
            height += EarthMountainTerrain.limitUplift(
                height,
                EarthMountainTerrain.uplift(
                    distance,
                    erosion,
                    mountainFold,
                    offset,
                    GeographicMountains.require(config.mountainId()).sample(
                        coordinate.latitude(), coordinate.longitude()
                    ),
                    config
                )
            );
        }
        return height;
    }
}
