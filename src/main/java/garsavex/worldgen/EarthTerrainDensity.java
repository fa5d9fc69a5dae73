/*
 * Computes target surface heights and clamped density values from a signed coast distance in
 * kilometres (positive on land, negative at sea), a relief value and the config. targetHeight is
 * the base curve. coastalTarget reshapes it in the first 64 km inland, using coastRuggedness and
 * an inland depth such as inlandDepth returns. lowlandTarget is a separate inland curve, and from
 * coastVersion 3 it hands off to proportionateLowlandTarget. The three density methods each turn
 * their target into (target − y) × 0.1 plus a bounded detail term, clamped to ±64.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.util.MathUtils;

import java.util.function.DoubleBinaryOperator;

public final class EarthTerrainDensity {
    private EarthTerrainDensity() {}

    /** Target surface height: relief-scaled land above sea level, deepening ocean below it. */
    public static double targetHeight(double signedDistanceKilometers,
            double reliefMeters,
            GarsaVexConfig config) {
        // tanh squashes any relief into (−1, 1), so landScale stays between 8 and 32 blocks;
        // relief 0 gives 20.
        double relief = StrictMath.tanh(reliefMeters * 2.5);
        double landScale = 20.0 + 12.0 * relief;
        // The extra ocean depth depends only on the smoothstep of distance offshore divided by 180
        // km, so open ocean deepens beyond what relief alone gives.
        double oceanScale = 22.0 + 10.0 * relief
                + 18.0 * MathUtils.smoothstep(-signedDistanceKilometers / 180.0);
        // At the coastline (distance 0) the height is seaLevel − 0.5, so the shoreline sits half a
        // block under water. At distance = coastalBlend, tanh(1) ≈ 0.76, so with relief 0 land
        // stands about 15.2 blocks above that.
        double interpolation = StrictMath.tanh(signedDistanceKilometers
                / config.coastalBlend());
        // interpolation is negative at sea, so oceanScale gives depth below sea level there rather
        // than height.
        double side = signedDistanceKilometers >= 0.0 ? landScale : oceanScale;
        return config.seaLevel() - 0.5 + interpolation * side;
    }

    /** Geology and relief, not proximity to the ocean, control coastal ruggedness. */
    public static double coastRuggedness(double reliefAmplitudeMeters,
            double geographicRuggedness) {
        // Example: ruggedness 0 and relief 0 give 0.27; ruggedness 1 with large relief gives 0.27
        // + 0.55 + 0.35 = 1.17, clamped to 1.
        return MathUtils.clamp(0.27 + 0.55 * geographicRuggedness
                + 0.35 * StrictMath.tanh(reliefAmplitudeMeters * 4.0), 0.0, 1.0);
    }

    /**
     * Estimates how far inland a point reaches by walking up the gradient of the distance field in
     * unit steps and keeping the largest distance seen. The gradient uses central differences over
     * ±1; it is normalised, so the missing division by 2 does not matter.
     */
    public static double inlandDepth(double x, double z,
            DoubleBinaryOperator signedDistanceKilometers) {
        double center = signedDistanceKilometers.applyAsDouble(x, z);
        double gradientX = signedDistanceKilometers.applyAsDouble(x + 1.0, z)
                - signedDistanceKilometers.applyAsDouble(x - 1.0, z);
        double gradientZ = signedDistanceKilometers.applyAsDouble(x, z + 1.0)
                - signedDistanceKilometers.applyAsDouble(x, z - 1.0);
        double magnitude = Math.hypot(gradientX, gradientZ);
        // Where the field is nearly flat there is no usable direction, so the point's own distance
        // is used, floored at 0.
        if (magnitude < 0.01) return Math.max(0.0, center);
        gradientX /= magnitude;
        gradientZ /= magnitude;

        double maximum = center;
        double previous = center;
        for (int step = 1; step <= 48; step++) {
            double distance = signedDistanceKilometers.applyAsDouble(
                    x + gradientX * step, z + gradientZ * step);
            // The walk stops on reaching water, or when the distance falls more than 0.125 below
            // the previous step, meaning it has passed a ridge. At most 48 steps are taken.
            if (distance <= 0.0 || distance < previous - 0.125) break;
            maximum = Math.max(maximum, distance);
            previous = distance;
        }
        // An ocean point whose first step is still at sea keeps its negative centre as the maximum
        // and returns 0.
        return Math.max(0.0, maximum);
    }

    /**
     * Coast target. Rugged regional topography meets the ocean without a broad berm;
     * weak coasts receive wider lowlands. The share of unchanged interior terrain
     * increases with inland distance.
     */
    public static double coastalTarget(double signedDistanceKilometers,
            double reliefAmplitudeMeters, GarsaVexConfig config,
            double geographicRuggedness, double inlandDepthKilometers) {
        // The base curve is both the fallback and one end of the final blend.
        double original = targetHeight(signedDistanceKilometers, reliefAmplitudeMeters, config);
        // Reshaping applies only with a nonzero coastVersion and only strictly between the
        // shoreline and 64 km inland.
        if (config.coastVersion() == 0
                || signedDistanceKilometers <= 0.0
                || signedDistanceKilometers >= 64.0) {
            return original;
        }

        double ruggedness = coastRuggedness(reliefAmplitudeMeters, geographicRuggedness);
        // Cubing ruggedness keeps steep near-shore slopes for rugged coasts only: ruggedness 0.27
        // gives about 10.55, ruggedness 1 gives 38.
        double nearIntercept = 10.0 + 28.0 * ruggedness * ruggedness * ruggedness;
        // Weak coasts get a wider transition. With coastalBlend 12 the width runs from 32 km at
        // ruggedness 0 to 10 km at ruggedness 1.
        double weakCoastWidth = 10.0 + 22.0 * (1.0 - ruggedness);
        double width = weakCoastWidth * config.coastalBlend() / 12.0;
        // Same land scale as targetHeight, so the near slope can ease into the base curve's slope.
        double landScale = 20.0 + 12.0 * StrictMath.tanh(reliefAmplitudeMeters * 2.5);
        double inlandWeight = MathUtils.smoothstep(signedDistanceKilometers / 64.0);
        // Near the shore the slope starts at nearIntercept and shifts toward landScale as the
        // distance approaches 64 km.
        double nearSlope = MathUtils.lerp(inlandWeight, nearIntercept, landScale);
        double shaped = config.seaLevel() - 0.5
                + StrictMath.tanh(signedDistanceKilometers / width) * nearSlope;
        // The shaped height is also pulled toward the base curve with distance, so it approaches
        // targetHeight near the 64 km cutoff.
        shaped = MathUtils.lerp(inlandWeight, shaped, original);
        // The weight rises over inland depths from 8 km to 20 km.
        double protection = MathUtils.smoothstep((inlandDepthKilometers - 8.0) / 12.0);
        return MathUtils.lerp(protection, original, shaped);
    }

    public static double density(double y, double signedDistanceKilometers,
            double reliefMeters, double voronoiDetail, GarsaVexConfig config) {
        // Positive below the target surface and negative above it. Example: target 70 at y 60
        // gives 1.0.
        double base = (targetHeight(signedDistanceKilometers, reliefMeters, config) - y) * 0.1;
        // tanh bounds the local detail to ±0.35 × detailStrength whatever the voronoi value.
        double local = 0.35 * config.detailStrength() * StrictMath.tanh(voronoiDetail);
        return MathUtils.clamp(base + local, -64.0, 64.0);
    }

    /**
     * Same as density, but built on coastalTarget, so the caller must also supply geographic
     * ruggedness and inland depth.
     */
    public static double coastalDensity(double y, double signedDistanceKilometers,
            double reliefMeters, double voronoiDetail, GarsaVexConfig config,
            double geographicRuggedness, double inlandDepthKilometers) {
        double base = (coastalTarget(signedDistanceKilometers, reliefMeters, config,
                geographicRuggedness, inlandDepthKilometers) - y) * 0.1;
        double local = 0.35 * config.detailStrength() * StrictMath.tanh(voronoiDetail);
        return MathUtils.clamp(base + local, -64.0, 64.0);
    }

    /** Weak-coast shelf plus flat-to-weakly-rolling continental lowlands, preserving mountains. */
    public static double lowlandTarget(double inlandDistanceKilometers,
            double reliefMeters, double reliefFrequency, GarsaVexConfig config,
            double geographicRuggedness, double inlandDepthKilometers) {
        // At sea and on the shoreline the lowland curve is not used.
        if (inlandDistanceKilometers <= 0.0) {
            return targetHeight(inlandDistanceKilometers, reliefMeters, config);
        }
        // From coastVersion 3, horizontal distances come from the map-scale-dependent variant
        // instead of fixed kilometres.
        if (config.coastVersion() >= 3) {
            return proportionateLowlandTarget(inlandDistanceKilometers,
                    reliefMeters, reliefFrequency, config, geographicRuggedness,
                    inlandDepthKilometers);
        }

        // reliefFrequency is offset and scaled by 128.
        double compressed = (reliefFrequency + 0.5037500262260437) * 128.0;
        double magnitude = 0.5 * (compressed
                + Math.sqrt(compressed * compressed + 16.0));
        // Mountainness ramps up as magnitude goes from 40 to 100 and is weighted from 0.45 to 1 by
        // geographic ruggedness.
        double mountainness = MathUtils.smoothstep((magnitude - 40.0) / 60.0)
                * (0.45 + 0.55 * geographicRuggedness);

        // Rocky, weakly eroded coasts keep part of their ruggedness.
        double residualBarrier = MathUtils.smoothstep((geographicRuggedness - 0.45) / 0.4)
                * MathUtils.smoothstep((0.15 - reliefMeters) / 0.5);
        // Combines the two like an "or": mountainness 0 with full barrier gives 0.35, and
        // mountainness 1 gives 1 whatever the barrier.
        double move = 1.0 - (1.0 - mountainness) * (1.0 - 0.35 * residualBarrier);
        double inland = MathUtils.smoothstep(inlandDistanceKilometers / 128.0);
        // lowlandMove rises from 0.2 at inland depth 0 to 1 at 32 km, then is pushed further
        // toward 1 by move.
        double coastMove = MathUtils.smoothstep(inlandDepthKilometers / 32.0);
        double lowlandMove = 0.20 + 0.80 * coastMove;
        lowlandMove += move * (1.0 - lowlandMove);
        // Low relief gets larger rolling scale: relief 0 gives 9, and strong positive relief
        // approaches 6.
        double largeScale = 6.0 + 3.0 * (1.0 - StrictMath.tanh(reliefMeters * 2.5));
        double finerScale = 0.08 + 0.52 * inland + move * (0.9 - 0.4 * inland);
        double coastalScale = 6.0 + 3.0 * StrictMath.tanh(-reliefMeters * 3.0)
                + 2.0 * StrictMath.tanh(compressed / 16.0);
        // A small shelf of up to 1.7 blocks forms in the first few km; at 1.5 km, tanh(1) gives
        // about 1.29.
        double shelf = 1.7 * StrictMath.tanh(inlandDistanceKilometers / 1.5);
        // The blend width shrinks from 20 km to 8 km as move rises, so mountainous coasts climb
        // sooner.
        double coastBlend = StrictMath.tanh(inlandDistanceKilometers
                / (20.0 - 12.0 * move));
        // Inland, the coastal scale gives way to a constant 4. Large-scale rolling grows with
        // inland distance, a rocky barrier adds up to 18, and the magnitude term carries mountains
        // through.
        double roughness = MathUtils.lerp(inland, coastalScale, 4.0)
                + largeScale * inland + 18.0 * residualBarrier
                + magnitude * finerScale * lowlandMove;
        return config.seaLevel() - 0.5 + shelf + coastBlend * roughness;
    }

    public static double lowlandDensity(double y, double inlandDistanceKilometers,
            double reliefMeters, double voronoiDetail, double reliefFrequency,
            GarsaVexConfig config, double geographicRuggedness,
            double inlandDepthKilometers) {
        if (inlandDistanceKilometers <= 0.0) {
            // Ocean-side points use the plain density, matching lowlandTarget's fallback.
            return density(y, inlandDistanceKilometers, reliefMeters, voronoiDetail, config);
        }
        // Suppresses detail right at the shore; at 4 km, tanh(1) leaves about 76 percent.
        double coastalBlend = StrictMath.tanh(inlandDistanceKilometers / 4.0);
        if (config.coastVersion() >= 3) {
            // The fade distance is 64000 / scale km, so scale 543 gives about 117.9 km.
            double fineBlend = MathUtils.smoothstep(inlandDistanceKilometers
                    / (64000.0 / config.scale()));
            // Detail strength per unit grows from 0.04 at the coast to 0.20 inland.
            double fineSlope = 0.04 + 0.16 * fineBlend;
            double base = (lowlandTarget(inlandDistanceKilometers, reliefMeters,
                    reliefFrequency, config, geographicRuggedness,
                    inlandDepthKilometers) - y) * 0.1;
            // 2·tanh(v/2) bounds detail to ±2 while staying close to v for small values.
            double local = fineSlope * config.detailStrength() * coastalBlend
                    * 2.0 * StrictMath.tanh(voronoiDetail / 2.0);
            return MathUtils.clamp(base + local, -64.0, 64.0);
        }
        // Over 16 km to 64 km inland, detail shifts from tanh-bounded to raw voronoi detail; only
        // the final clamp bounds the raw value.
        double microBlend = MathUtils.smoothstep((inlandDistanceKilometers - 16.0) / 48.0);
        double shoreDetail = StrictMath.tanh(voronoiDetail);
        double detail = MathUtils.lerp(microBlend, shoreDetail, voronoiDetail);
        double base = (lowlandTarget(inlandDistanceKilometers, reliefMeters,
                reliefFrequency, config, geographicRuggedness,
                inlandDepthKilometers) - y) * 0.1;
        double local = 0.35 * config.detailStrength() * coastalBlend * detail;
        return MathUtils.clamp(base + local, -64.0, 64.0);
    }

    /** Lowland target whose horizontal distances scale with the map scale. */
    private static double proportionateLowlandTarget(double inlandDistanceKilometers,
            double reliefMeters, double reliefFrequency, GarsaVexConfig config,
            double geographicRuggedness, double inlandDepthKilometers) {
        // Same compressed and magnitude terms as the fixed-kilometre lowland curve.
        double compressed = (reliefFrequency + 0.5037500262260437) * 128.0;
        double magnitude = 0.5 * (compressed
                + Math.sqrt(compressed * compressed + 16.0));
        // atan bounds the hill contribution below 32·π/2 ≈ 50.3, however large magnitude gets.
        double bankedHills = 32.0 * StrictMath.atan(magnitude / 48.0);
        // Every horizontal distance here is a constant divided by the map scale; at scale 543 the
        // inland ramp spans about 235.7 km.
        double inland = MathUtils.smoothstep(inlandDistanceKilometers
                / (128000.0 / config.scale()));
        double coastMove = MathUtils.smoothstep(inlandDepthKilometers
                / (24000.0 / config.scale()));
        // Starts at 0.15 on the coast rather than 0.2, and no mountainness term is added.
        double lowlandMove = 0.15 + 0.85 * coastMove;
        double residualBarrier = MathUtils.smoothstep((geographicRuggedness - 0.45) / 0.4)
                * MathUtils.smoothstep((0.15 - reliefMeters) / 0.5);
        double largeScale = 4.0 + 2.0 * (1.0 - StrictMath.tanh(reliefMeters * 2.5));
        double coastalScale = 2.2 + 1.1 * StrictMath.tanh(-reliefMeters * 3.0)
                + 0.65 * StrictMath.tanh(compressed / 18.0);
        // Shelf width is 1500 / scale km, about 2.8 km at scale 543.
        double shelf = 1.7 * StrictMath.tanh(inlandDistanceKilometers
                / (1500.0 / config.scale()));
        double coastBlend = StrictMath.tanh(inlandDistanceKilometers
                / (26000.0 / config.scale()));
        double roughness = MathUtils.lerp(inland, coastalScale, 3.0)
                + largeScale * inland
                + bankedHills * (0.04 + 0.18 * inland) * lowlandMove
                + 4.0 * residualBarrier * (1.0 - 0.7 * inland);
        return config.seaLevel() - 0.5 + shelf + coastBlend * roughness;
    }
}
