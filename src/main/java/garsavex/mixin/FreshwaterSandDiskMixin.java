/*
 * Runs inside DiskFeature.place just before it starts iterating block positions, so cancelling
 * with false places no block. A chain of guards makes the method return early and let vanilla
 * place the disk as usual. These guards require an Earth noise generator, a hydrology density at
 * policy version 3 or later, and the exact vanilla sand disk configuration. They also test the
 * terrain: inside the geographic data, more than 32 blocks from the coast, not an ocean, beach,
 * desert or badlands biome, and at a river or on a freshwater sample. Only a disk that passes
 * every guard and whose climate-derived natural biome is not desert or badlands is suppressed.
 */
package garsavex.mixin;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.EarthEcosystemClimate;
import garsavex.worldgen.EarthHydrologyDensity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.DiskFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedBlockStateProvider;
import net.minecraft.world.level.levelgen.feature.stateproviders.SimpleStateProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses the vanilla sand disk inland on Earth terrain, away from the coast,
 * at rivers and freshwater, unless the local climate is desert or badlands.
 */
@Mixin(DiskFeature.class)
public abstract class FreshwaterSandDiskMixin {
    /**
     * This is the configured feature ID in the minecraft namespace. Its config object is compared
     * by reference further down.
     */
    @Unique private static final ResourceLocation GARSAVEX_VANILLA_SAND_DISK =
            ResourceLocation.withDefaultNamespace("disk_sand");

    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/BlockPos;betweenClosed(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Ljava/lang/Iterable;"), cancellable = true)
    private void garsavex$keepInlandBanksNatural(FeaturePlaceContext<DiskConfiguration> context,
                                                CallbackInfoReturnable<Boolean> callback) {
        if (!(context.chunkGenerator() instanceof NoiseBasedChunkGenerator generator)
                || !(generator.getBiomeSource() instanceof EarthBiomeSource source)) return;
        DensityFunction finalDensity = generator.generatorSettings().value().noiseRouter().finalDensity();
        // unwrap reaches through whatever wraps the final density. If the root is not a hydrology
        // density, the disk is left alone.
        DensityFunction densityRoot = EarthHydrologyDensity.unwrap(finalDensity);
        if (!(densityRoot instanceof EarthHydrologyDensity hydrologyDensity)
                || hydrologyDensity.inlandPolicyVersion() < 3) return;
        WorldGenLevel level = context.level();
        ConfiguredFeature<?, ? extends Feature<?>> expectedSandDisk =
                level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                        .get(GARSAVEX_VANILLA_SAND_DISK);
        // Reference equality matches only the registered vanilla config object. Disks from other
        // features with their own configs pass through untouched even if they place sand.
        if (expectedSandDisk == null || expectedSandDisk.config() != context.config()) return;
        RuleBasedBlockStateProvider stateProvider = context.config().stateProvider();
        // Exact class checks guarantee both providers are plain SimpleStateProvider instances. The
        // two getState calls below therefore read fixed blocks rather than sampled ones.
        if (stateProvider.fallback().getClass() != SimpleStateProvider.class
                || stateProvider.rules().size() != 1
                || stateProvider.rules().getFirst().then().getClass() != SimpleStateProvider.class) return;
        BlockPos origin = context.origin();
        RandomSource random = context.random();
        // Together with the checks above, the disk must be sand with a single sandstone rule
        // before any geographic work is done.
        if (!stateProvider.fallback().getState(random, origin).is(Blocks.SAND)
                || !stateProvider.rules().getFirst().then().getState(random, origin).is(Blocks.SANDSTONE)) return;

        GarsaVexConfig config = source.config();
        EarthGeoData geo = EarthGeoData.require(config);
        int blockX = origin.getX();
        int blockZ = origin.getZ();
        if (!geo.contains(blockX, blockZ)) return;
        // Any distance up to 32, negative values included, keeps vanilla behaviour. For example,
        // 20 returns here, while 40 continues to the biome checks.
        if (geo.signedCoastDistanceAtCell(blockX, blockZ) <= 32.0) {
            return;
        }
        Holder<Biome> biome = level.getBiome(origin);
        if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_BEACH)
                || biome.is(Biomes.DESERT) || biome.is(BiomeTags.IS_BADLANDS)) return;
        // A river biome skips the hydrology sample. Anywhere else the sample must report water
        // with kind 0, 1 or 2, so kind 3 returns and keeps the disk.
        if (!biome.is(BiomeTags.IS_RIVER)) {
            GeographicHydrology.Sample hydrology = GeographicHydrology.require(config.hydrologyId(), config.scale())
                    .sample(config, blockX, blockZ);
            if (!hydrology.water() || hydrology.kind() > 2) return;
        }

        // The natural biome comes from the climate at the block's center latitude and longitude,
        // not from the placed biome. A name equal to "desert" or ending in "badlands" keeps the
        // sand.
        GeoCoordinate coordinate = geo.mapper().blockCenterToGeo(blockX, blockZ);
        String natural = EarthEcosystemClimate.decision(
                coordinate.latitude(), coordinate.longitude(), config).biome();
        if (!"desert".equals(natural) && !natural.endsWith("badlands"))
            callback.setReturnValue(false);
    }
}
