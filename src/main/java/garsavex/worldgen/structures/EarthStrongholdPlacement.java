package garsavex.worldgen.structures;

import garsavex.config.GarsaVexConfig;
import garsavex.config.SurvivalPolicies;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthSurvivalPolicy;
import garsavex.worldgen.boundary.GeographicBounds;

import java.util.Optional;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

/**
 * Random-spread stronghold placement that only accepts chunks whose center
 * lies on fully covered Earth data and, for bounded survival versions, inside
 * the inset geographic bounds.
 */
public final class EarthStrongholdPlacement extends RandomSpreadStructurePlacement {
    private final EarthGeoData data;
    private final boolean bounded;
    private final Optional<GeographicBounds> eligibleCenterBounds;

    /**
     * Spacing 20 gives separation max(8, 5) = 8, and spacing 64 gives 16.
     */
    public EarthStrongholdPlacement(GarsaVexConfig config) {
        /* Spacing follows the world scale; separation is a quarter of it, at least 8. */
        super(EarthSurvivalPolicy.strongholdSpacing(config.scale()),
                Math.max(8, EarthSurvivalPolicy.strongholdSpacing(config.scale()) / 4),
                RandomSpreadType.LINEAR, 5_653_809);
        this.data = EarthGeoData.require(config);
        this.bounded = SurvivalPolicies.bounded(config.survivalVersion());
        // Bounded versions shrink the data bounds by 144. If no bounds remain, no chunk qualifies.
        this.eligibleCenterBounds = bounded ? GeographicBounds.fromData(data).inset(144) : Optional.empty();
    }

    /**
     * The data checks run before the random-spread test. Coverage must be exactly 1.0, so a partly
     * covered centre never qualifies.
     */
    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState calculator, int x, int z) {
        // Centre of block 8 in the chunk, so chunk 2 gives 40.5.
        double centerX = x * 16 + 8.5;
        double centerZ = z * 16 + 8.5;
        /* The chunk center must be fully covered and, when bounded, stay
         * within the inset boundary. */
        return data.coverage(centerX, centerZ) == 1.0
                && (!bounded || eligibleCenterBounds.isPresent()
                && eligibleCenterBounds.get().containsPoint(centerX, centerZ))
                && super.isStructureChunk(calculator, x, z);
    }
}
