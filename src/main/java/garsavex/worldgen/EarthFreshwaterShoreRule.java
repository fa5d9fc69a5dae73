/*
 * Places sand on freshwater shores. For each column it decides once whether the column qualifies,
 * combining the mapped hydrology guide, the seeded hydrology density field and the chunk's
 * worldgen heightmaps, then sands only the solid top block at ocean-floor height. Before any block
 * is placed, apply checks that the world's final density is the hydrology density built from the
 * same config. The returned rule caches its per-column decision, so the expensive checks run once
 * per x,z rather than once per y.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicHydrology;
import garsavex.mixin.SurfaceRuleContextAccessor;
import garsavex.util.MathUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Surface rule placing sand on gentle ground along mapped freshwater edges away
 * from the sea coast, checked against both the hydrology guide and the seeded
 * density field. Muddy, frozen and stony biomes are excluded.
 */
public final class EarthFreshwaterShoreRule extends SurfaceRules {
    private EarthFreshwaterShoreRule() {}

    public static final KeyDispatchDataCodec<Shore> CODEC =
        KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(instance -> instance.group(
            GarsaVexConfig.CODEC.fieldOf("config").forGetter(Shore::config),
            Codec.intRange(1, 1).fieldOf("policy_version").forGetter(Shore::version)
        ).apply(instance, Shore::new)));

    public record Shore(GarsaVexConfig config, int version) implements RuleSource {
        public Shore {
            // Only hydrology version 2 with policy version 1 is accepted. The codec already limits
            // policy_version to 1, so in practice this rejects configs with any other hydrology
            // version.
            if (config.hydrologyVersion() != 2 || version != 1) {
                throw new IllegalArgumentException("Unsupported freshwater shoreline policy");
            }
        }

        @Override public KeyDispatchDataCodec<Shore> codec() { return EarthFreshwaterShoreRule.CODEC; }

        @Override
        public SurfaceRule apply(Context context) {
            SurfaceRuleContextAccessor access = (SurfaceRuleContextAccessor) (Object) context;
            ChunkAccess chunk = access.garsavex$chunk();
            // The final density must unwrap to the hydrology density built from an equal config.
            // Otherwise shore decisions would disagree with the terrain that density shaped, so a
            // mismatch throws instead of generating.
            DensityFunction marker = EarthHydrologyDensity.unwrap(
                access.garsavex$noiseConfig().router().finalDensity());
            if (!(marker instanceof EarthHydrologyDensity hydro) || !hydro.config().equals(config)) {
                throw new IllegalStateException("Freshwater shoreline and seeded density profiles differ");
            }
            EarthGeoData geography = EarthGeoData.require(config);
            GeographicHydrology guide =
                GeographicHydrology.require(config.hydrologyId(), config.scale());
            RuleSource sand = state(Blocks.SAND.defaultBlockState());
            // Used only as a test: a non-null result means the not-steep condition held for the
            // column.
            SurfaceRule gentle =
                ifTrue(not(steep()), sand).apply(context);
            ConditionSource muddyOrFrozen =
                isBiome(Biomes.SWAMP, Biomes.MANGROVE_SWAMP, Biomes.FROZEN_RIVER,
                    Biomes.SNOWY_PLAINS, Biomes.SNOWY_TAIGA, Biomes.SNOWY_SLOPES,
                    Biomes.FROZEN_PEAKS, Biomes.JAGGED_PEAKS, Biomes.ICE_SPIKES,
                    Biomes.GROVE, Biomes.STONY_SHORE, Biomes.STONY_PEAKS);
            // Applied last to choose the block, so excluded biomes yield null and keep their own
            // surface.
            SurfaceRule sandySurface =
                ifTrue(not(muddyOrFrozen), sand).apply(context);
            return new SurfaceRule() {
                private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                // The MIN_VALUE sentinels force the first call to compute a column; later calls
                // with the same x and z reuse floor and candidate.
                private int lastX = Integer.MIN_VALUE;
                private int lastZ = Integer.MIN_VALUE;
                private int floor;
                private boolean candidate;

                @Override public BlockState tryApply(int x, int y, int z) {
                    if (x != lastX || z != lastZ) {
                        lastX = x; lastZ = z;
                        // Heightmaps are read with chunk-local coordinates, so world x 37 maps to
                        // 5; the column must therefore lie in this chunk.
                        floor = chunk.getHeight(
                            Heightmap.Types.OCEAN_FLOOR_WG, x & 15, z & 15);
                        candidate = false;
                        // Land within 32 of the sea coast and steep ground are rejected before any
                        // hydrology sampling.
                        if (geography.contains(x, z) &&
                            geography.signedCoastDistanceAtCell(x, z) > 32 &&
                            gentle.tryApply(x, y, z) != null) {
                            GeographicHydrology.Sample mapped = guide.sample(config, x, z);
                            // Only guide kinds 1 and 2 qualify, and only within -5 to 2.75 of
                            // their mapped edge.
                            if ((mapped.kind() == 1 || mapped.kind() == 2) &&
                                mapped.distance() >= -5.0 && mapped.distance() <= 2.75) {
                                GeoCoordinate geo = geography.mapper().blockCenterToGeo(x, z);
                                double patches = EarthGlobalClimate.coherent(
                                    geo.latitude(), geo.longitude(), 27.0,
                                    5_999_162_233_996_201_810L);
                                // Patch noise sets how far inland sand may reach. Patches of -0.20
                                // give smoothstep(0), so the width is 1; patches of 0.65 give
                                // smoothstep(1), so the width is 5. Mapped distance must then be
                                // at least -1 or -5 respectively, and patches at or below -0.30
                                // get no sand at all.
                                double width = 1.0 + 4.0 * MathUtils.smoothstep(
                                    (patches + 0.20) / 0.85);
                                if (patches > -0.30 && mapped.distance() >= -width) {
                                    GeographicHydrology.Sample field = hydro.field(x, z);
                                    int surface = chunk.getHeight(
                                        Heightmap.Types.WORLD_SURFACE_WG, x & 15, z & 15);
                                    // A surface above the ocean floor means something covers the
                                    // floor, and the fluid check requires it to be water. Sand
                                    // goes under at most 3 blocks of it, and only where the
                                    // density field also reports water.
                                    if (surface > floor) {
                                        candidate = surface - floor <= 3 && field.water() &&
                                            chunk.getFluidState(pos.set(x, surface, z))
                                                .is(FluidTags.WATER);
                                    } else {
                                        // On dry ground the floor is compared with one below the
                                        // rounded-up water head. A head of 62.3 gives 62, so a
                                        // floor of 64 sits 2 above and qualifies within the 0 to 4
                                        // band.
                                        double aboveWater = floor -
                                            (Math.ceil(field.head()) - 1.0);
                                        candidate = !field.water() && field.influenced() &&
                                            aboveWater >= 0.0 && aboveWater <= 4.0;
                                    }
                                }
                            }
                        }
                    }
                    // Even in a candidate column, only the call at y equal to the floor height
                    // places sand, and only when the block below is a redstone conductor, which
                    // excludes air.
                    if (!candidate || y != floor ||
                        !chunk.getBlockState(pos.set(x, y - 1, z)).isRedstoneConductor(chunk, pos)) {
                        return null;
                    }
                    return sandySurface.tryApply(x, y, z);
                }
            };
        }
    }
}
