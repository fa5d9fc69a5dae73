/*
 * Computes the mountain part of the terrain, and the density and surface code share it. ridge
 * samples a weirdness noise on a scaled-down grid and, in wrapped worlds, blends across the
 * cylinder seam. uplift turns coastal distance, erosion, that ridge and a geographic guide into
 * extra height, and limitUplift softens the height against a ceiling at y 288. biome maps height,
 * coverage and climate to a high-elevation biome name. Every method is static and stateless, and
 * most branch on biomeVersion, with one set of formulas for version 6 and above and an older set
 * below it.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicBlending;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;
import garsavex.worldgen.boundary.EarthCylinderLayout;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Shared mountain elevation and biome model. */
public final class EarthMountainTerrain {
    private EarthMountainTerrain() {
    }

    /**
     * Scales x and z by inputScale * scale / 1000 and floors them, while y passes through; at
     * scale 1000, x = 1234 stays 1234 for version 6+ (frequency 1.0) but becomes 3702 for older
     * versions (frequency 3.0).
     */
    private static DensityFunction.FunctionContext ridgePosition(
        final int x,
        final int y,
        final int z,
        final GarsaVexConfig config
    ) {
        final double inputScale = config.biomeVersion() >= 6 ? 1.0 : 3.0;
        final double ridgeFrequency = inputScale * config.scale() / 1000.0;
        return new DensityFunction.SinglePointContext(
            (int) Math.floor(x * ridgeFrequency),
            y,
            (int) Math.floor(z * ridgeFrequency)
        );
    }

    public static double ridge(
        final DensityFunction weirdness,
        final int x,
        final int y,
        final int z,
        final GarsaVexConfig config
    ) {
        // Wrap policy 0 has no seam, so a single sample is enough.
        if (config.wrapPolicy() == 0) {
            return weirdness.compute(ridgePosition(x, y, z, config));
        }
        final EarthCylinderLayout cylinder = EarthGeoData.require(config).cylinder();
        final int rx = cylinder.foldBlockX(x);
        final double primary = weirdness.compute(ridgePosition(rx, y, z, config));
        // Distance from the cut is measured from zero on the folded x; within seamStartX of it the
        // single sample is returned unchanged.
        final double distanceFromCutBlocks = Math.abs(rx);
        if (distanceFromCutBlocks <= cylinder.seamStartX()) {
            return primary;
        }
        // Near the wrap seam, blend toward the sample on the other side of the cylinder.
        final double progress = (distanceFromCutBlocks - cylinder.seamStartX())
            / (cylinder.maxBlockX() - cylinder.seamStartX());
        // The companion is the same point one cylinder width away, shifted up for negative rx and
        // down for positive rx, while progress runs from 0 at seamStartX to 1 at maxBlockX.
        final int companionX = rx + (rx < 0 ? cylinder.widthBlocks() : -cylinder.widthBlocks());
        final double companion = weirdness.compute(ridgePosition(companionX, y, z, config));
        // The weight is capped at 0.5, so at the far edge the result is the even average of both
        // samples.
        return MathUtils.lerp(
            0.5 * MathUtils.smoothstep(progress),
            primary,
            companion
        );
    }

    /** Adds broad mountain mass without changing the ocean or coastal contracts. */
    public static double uplift(
        final double coastalDistance,
        final double erosion,
        final double foldedRidge,
        final double offset,
        final GeographicMountains.Fields guide,
        final GarsaVexConfig config
    ) {
        // Sea and shoreline columns (coastalDistance <= 0) and zero-strength guides get no uplift.
        if (coastalDistance <= 0.0 || guide.strength() == 0.0) {
            return 0.0;
        }
        // The inland ramp's argument reaches 1 at influenceScale / scale of coastal distance, for
        // example 18 at scale 1000 in version 6+ and 12 in older versions.
        final int influenceScale = config.biomeVersion() >= 6 ? 18_000 : 12_000;
        final double inland = MathUtils.smoothstep(
            coastalDistance / (influenceScale / config.scale())
        );
        // Maps a folded ridge of -1..1 onto 0..1.
        final double ridge = MathUtils.clamp((foldedRidge + 1.0) * 0.5, 0.0, 1.0);
        final double plateau = (offset + 0.5037500262260437) * 128.0;
        // broadMass is 0.5 at erosion 0, tends toward 1 for strongly negative erosion and toward 0
        // for positive erosion.
        final double broadMass = 0.5 + 0.5 * StrictMath.tanh(-erosion * 3.0);
        // A guide ridge of 400 gives 0.5 + 0.5 * tanh(1), about 0.88.
        final double geoRidge = 0.5 + 0.5 * StrictMath.tanh(guide.ridge() / 400.0);
        if (config.biomeVersion() >= 6) {
            // Relief scales with sqrt(1000 / scale), which is 1.0 at scale 1000 and 2.0 at scale
            // 250, and the bracket spans 6 to 46 blocks before the inland and strength factors.
            final double typicalRelief = StrictMath.sqrt(1_000.0 / config.scale());
            return inland
                * guide.strength()
                * typicalRelief
                * (6.0 + 3.0 * broadMass + 3.0 * geoRidge
                    + 34.0 * MathUtils.smoothstep(ridge));
        }
        // With ridge 1, broadMass 1 and no positive plateau this is 75 + 100 + 42 + 24 = 241, and
        // geoRidge then scales it by 0.9 to 1.1.
        final double legacyRelief = 75.0
            + 100.0 * ridge
            + 42.0 * ridge * ridge
            + 24.0 * broadMass
            + 16.0 * StrictMath.tanh(Math.max(0.0, plateau) / 70.0);
        return inland * guide.strength() * legacyRelief * (0.9 + 0.2 * geoRidge);
    }

    /**
     * Weights summits by their distance inland, excluding the box around the Hawaiian islands.
     */
    static double summitWeight(
        final double coastalDistance,
        final double latitude,
        final double longitude,
        final double scale
    ) {
        // The weight is zero until coastalDistance * scale passes 18000, and the ramp argument
        // reaches 1 at 36000.
        final double isolation = MathUtils.smoothstep((coastalDistance * scale - 18_000.0) / 18_000.0);
        // Returns early so columns near the coast skip the box test.
        if (isolation == 0.0) {
            return 0.0;
        }
        final double insideHawaii = GeographicBlending.inside(
            latitude,
            longitude,
            -163.0,
            16.0,
            -151.0,
            25.0,
            1.0
        );
        return isolation * (1.0 - insideHawaii);
    }

    /** Creates an asymptotic, continuous world ceiling instead of a visible clipping plane. */
    public static double limitUplift(
        final double baselineHeight,
        final double uplift
    ) {
        // Room is the headroom below y 288, at least 1. The result u / (1 + (u/room)^4)^0.25 stays
        // close to u while it is small and approaches room as it grows; for baseline 188 and
        // uplift 100 the ratio is 1, giving 100 / 2^0.25, about 84.
        final double room = Math.max(1.0, 288.0 - baselineHeight);
        final double ratio = uplift / room;
        return uplift / StrictMath.pow(1.0 + ratio * ratio * ratio * ratio, 0.25);
    }

    /** Chooses readable but mutually consistent high-elevation surface biomes. */
    public static String biome(
        final double height,
        final double coverage,
        final double ridge,
        final EarthClimate.Environment climate,
        final GarsaVexConfig config
    ) {
        // Bands are tested from highest to lowest and the first match wins; at effective latitude
        // 47 and variety 0 the peak line is seaLevel + 39, which is 102 at sea level 63.
        if (config.biomeVersion() >= 6) {
            final double peakLine = config.seaLevel() + 39
                - 0.8 * (climate.effectiveLatitude() - 47.0)
                + 4.0 * climate.variety();
            if (coverage > 0.35 && height > peakLine + 9.0 && ridge > 0.25) {
                return climate.effectiveLatitude() > 58.0 ? "frozen_peaks" : "jagged_peaks";
            }
            if (coverage > 0.30 && height > peakLine) {
                return climate.effectiveLatitude() < 43.0 ? "stony_peaks" : "snowy_slopes";
            }
            if (coverage > 0.18 && height > config.seaLevel() + 24) {
                return climate.boreal() > 0.35 || climate.effectiveLatitude() > 58.0
                    ? "snowy_taiga"
                    : "grove";
            }
            if (coverage > 0.10 && height > config.seaLevel() + 15) {
                return climate.moisture() > 0.6 ? "taiga" : "meadow";
            }
            return EarthClimate.geographicLandBiome(climate);
        }
        // Legacy bands sit far higher, with the peak line at seaLevel + 115 at latitude 47 and
        // dropping 1.5 blocks per degree poleward.
        final double peakLine = config.seaLevel() + 115
            - 1.5 * (climate.effectiveLatitude() - 47.0)
            + 5.0 * climate.variety();
        // Above latitude 58, or on a weak ridge, the top band is frozen_peaks.
        if (coverage > 0.22 && height > peakLine + 25.0) {
            return climate.effectiveLatitude() > 58.0
                ? "frozen_peaks"
                : (ridge > 0.15 ? "jagged_peaks" : "frozen_peaks");
        }
        if (coverage > 0.18 && height > peakLine) {
            return climate.effectiveLatitude() < 43.0 ? "stony_peaks" : "snowy_slopes";
        }
        if (coverage > 0.14 && height > config.seaLevel() + 58) {
            return climate.boreal() > 0.35 || climate.effectiveLatitude() > 58.0
                ? "snowy_taiga"
                : "grove";
        }
        if (coverage > 0.10 && height > config.seaLevel() + 27) {
            return climate.moisture() > 0.6 ? "taiga" : "meadow";
        }
        // Columns below every band fall back to the climate's ordinary land biome.
        return EarthClimate.geographicLandBiome(climate);
    }
}
