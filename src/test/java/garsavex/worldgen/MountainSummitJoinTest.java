package garsavex.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.TestEarth;
import garsavex.config.GarsaVexConfig;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;

import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.neoforged.fml.startup.InGame;

import org.junit.jupiter.api.Test;

class MountainSummitJoinTest {
    @Test
    void seededRandomStateGivesSummitPolicyTwoItsWorldContext() throws Throwable {
        InGame.run(MountainSummitJoinTest.class, "inGame");
    }

    /** Without a bound context a summit column throws "Seeded summit policy has no world context". */
    static void inGame() {
        GarsaVexConfig config = TestEarth.shipped();
        DensityFunction z = DensityFunctions.constant(0);
        NoiseRouter router = new NoiseRouter(z, z, z, z, z, z, z, z, z, z, z,
                new EarthMountainDensity(config, z, z, z, z, z, 2), z, z, z);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router,
                SurfaceRules.state(Blocks.STONE.defaultBlockState()), List.of(), 63, false, true, false, false);
        BlockCoordinate everest = EarthGeoData.require(config).mapper().geoToBlock(27.99, 86.93);
        double density = RandomState.create(settings, null, 1L).router().finalDensity()
                .compute(new DensityFunction.SinglePointContext(everest.blockX(), 120, everest.blockZ()));
        assertTrue(Double.isFinite(density));
    }
}
