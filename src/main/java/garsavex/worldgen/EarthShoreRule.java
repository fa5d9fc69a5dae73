/*
 * Decides, for each block column, whether a wrapped surface rule may place its blocks near coasts,
 * using the signed coast distance from the geographic data. Shore.apply builds the wrapped rule
 * once per context. It returns a rule that caches one eligibility flag per column. Sand mode
 * accepts columns from just seaward of the coast out to beachWidth, and the other mode accepts
 * land columns within a fixed band. beachWidth computes that band in blocks, picks its formula by
 * config.biomeVersion, and can narrow the result further for the island relief profile.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicBlending;
import garsavex.geo.GeographicEnvironment;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

public final class EarthShoreRule extends SurfaceRules {
    private EarthShoreRule() {
    }

    /**
     * For biome version 9 and up, EarthBeachWidth.blocks already yields blocks, so no scale step
     * follows. Older versions build a width in geographic units and divide it by scale afterwards.
     */
    public static double beachWidth(EarthClimate.Environment environment, int blockX, int blockZ, GarsaVexConfig config) {
        GeoCoordinate coordinate = EarthGeoData.require(config).mapper().blockCenterToGeo(blockX, blockZ);
        if (config.biomeVersion() >= 9) {
            double macro = EarthGlobalClimate.coherent(coordinate.latitude(), coordinate.longitude(), 35.0, 47129L);
            double width = EarthBeachWidth.blocks(environment, macro,
                    EarthShoreRelief.geographicRockiness(GeographicMountains.require(config.mountainId()).sample(coordinate.latitude(),
                            coordinate.longitude())));
            if (GeographicMountains.require(config.mountainId()).islandReliefProfile() == 1) {
                double hawaii = GeographicBlending.hawaii(coordinate.latitude(), coordinate.longitude());
                EarthGeoData geodata = EarthGeoData.require(config);
                double signed = geodata.getSignedCoastDistance(blockX + 0.5, blockZ + 0.5);
                // Narrowing touches only columns on the positive side of the coast that already
                // lie inside the band. The target is 55% of the inland depth, kept between 2 and
                // the current width, and the hawaii value drives the lerp toward it.
                if (hawaii > 0.0 && signed > 0.0 && signed <= width) {
                    double depth = EarthTerrainDensity.inlandDepth(blockX + 0.5, blockZ + 0.5, geodata::getSignedCoastDistance);
                    width = MathUtils.lerp(hawaii, width, Math.min(width, Math.max(2.0, depth * 0.55)));
                }
            }
            return width;
        }
        // Example: variety 0.5 and a coherent value of 0 give 8 + 2 + 0 = 10. In version 7+, a
        // rockiness of 0.5 scales that by 1 - 0.36 = 0.64, giving 6.4. At scale 100 the conversion
        // below turns it into 64 blocks.
        double width = 8.0 + 4.0 * environment.variety() + 3.0 * (config.biomeVersion() >= 8
                ? EarthGlobalClimate.coherent(coordinate.latitude(), coordinate.longitude(), 35.0, 47129L)
                : EarthClimate.coherent(coordinate.latitude(), coordinate.longitude(), 35.0, 47129L));
        if (config.biomeVersion() >= 7) {
            width *= 1.0 - 0.72 * EarthShoreRelief.geographicRockiness(
                    GeographicMountains.require(config.mountainId()).sample(coordinate.latitude(), coordinate.longitude()));
        }
        double blockWidth = width * 1000.0 / config.scale();
        if (config.biomeVersion() >= 8
                && GeographicMountains.require(config.mountainId()).islandReliefProfile() == 1) {
            double hawaii = GeographicBlending.hawaii(coordinate.latitude(), coordinate.longitude());
            if (hawaii > 0.0) {
                EarthGeoData geodata = EarthGeoData.require(config);
                double signed = geodata.getSignedCoastDistance(blockX + 0.5, blockZ + 0.5);
                // Same narrowing as the version 9 path, applied only from version 8 on and
                // compared against the already scaled block width.
                if (signed > 0.0 && signed <= blockWidth) {
                    double depth = EarthTerrainDensity.inlandDepth(blockX + 0.5, blockZ + 0.5, geodata::getSignedCoastDistance);
                    blockWidth = MathUtils.lerp(hawaii, blockWidth, Math.min(blockWidth, Math.max(2.0, depth * 0.55)));
                }
            }
        }
        return blockWidth;
    }

    /**
     * Serialized fields are the config, the sand-or-land mode flag, and the wrapped rule under
     * then_run.
     */
    public static final KeyDispatchDataCodec<Shore> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
            GarsaVexConfig.CODEC.fieldOf("config").forGetter(Shore::config),
            Codec.BOOL.fieldOf("sand").forGetter(Shore::sand),
            SurfaceRules.RuleSource.CODEC.fieldOf("then_run").forGetter(Shore::rule)
    ).apply(i, Shore::new)));

    public record Shore(GarsaVexConfig config, boolean sand, SurfaceRules.RuleSource rule)
            implements SurfaceRules.RuleSource {
        @Override
        public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> codec() {
            return EarthShoreRule.CODEC;
        }

        @Override
        public SurfaceRules.SurfaceRule apply(SurfaceRules.Context context) {
            // The wrapped rule, geodata and environment are resolved once per context, not once
            // per block.
            SurfaceRules.SurfaceRule nativeRule = rule.apply(context);
            final EarthGeoData data = EarthGeoData.require(config);
            final GeographicEnvironment environment = GeographicEnvironment.require(config.environmentId());
            return new SurfaceRules.SurfaceRule() {
                // Integer.MIN_VALUE means no column has been seen yet, so the first call always
                // evaluates. tryApply runs for many y values in one column, so eligibility is
                // computed once per x/z pair and reused.
                private int lastX = Integer.MIN_VALUE;
                private int lastZ = Integer.MIN_VALUE;
                private boolean eligible;

                @Override
                public BlockState tryApply(int blockX, int blockY, int blockZ) {
                    if (blockX != lastX || blockZ != lastZ) {
                        lastX = blockX;
                        lastZ = blockZ;
                        eligible = false;
                        // This is an exact comparison: only a coverage-times-influence product of
                        // exactly 1.0 qualifies, and any partial value leaves the column
                        // ineligible.
                        if (data.coverage(blockX + 0.5, blockZ + 0.5) * config.influence() == 1.0) {
                            GeoCoordinate coordinate = data.mapper().blockCenterToGeo(blockX, blockZ);
                            EarthClimate.Environment climate = EarthClimate.geographic(coordinate.latitude(), coordinate.longitude(), environment);
                            double signed = data.getSignedCoastDistance(blockX + 0.5, blockZ + 0.5);
                            // Sand mode accepts signed distances from -3 (version 9+) or
                            // -5000/scale, which is -5 at scale 1000, up to beachWidth. Land mode
                            // needs isLand and a distance of at most 16, or 16000/scale, which is
                            // 16 at scale 1000.
                            eligible = sand
                                    ? signed >= (config.biomeVersion() >= 9 ? -3.0 : -5_000.0 / config.scale())
                                    && signed <= beachWidth(climate, blockX, blockZ, config)
                                    : data.isLand(blockX, blockZ)
                                    && signed <= (config.biomeVersion() >= 9 ? 16.0 : 16_000.0 / config.scale());
                        }
                    }
                    // Returning null for an ineligible column lets the enclosing surface-rule
                    // sequence fall through to its next rule.
                    return eligible ? nativeRule.tryApply(blockX, blockY, blockZ) : null;
                }
            };
        }
    }
}
