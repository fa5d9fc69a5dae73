/*
 * Judges whether an expanded layout should replace the vanilla one for the five vanilla village
 * structures. isBetterFit needs a noise-based generator and strictly more buildings in the
 * expanded layout. Each expanded piece must then pass three checks: under a nonzero wrap policy
 * its X edges must already be canonical; every footprint column must be fully covered dry land
 * without freshwater; and sampled native heights must stand above sea level, free of water and
 * nearly level.
 */
package garsavex.worldgen.structures;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.mixin.SinglePoolElementLocationAccessor;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/** Decides whether an expanded vanilla village layout fits dry land and natural terrain better. */
public final class OrdinaryVillageExpansion {
    /**
     * Paths under the minecraft namespace; isVillage matches nothing in any other namespace.
     */
    private static final Set<String> VILLAGE_IDS = Set.of(
            "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga");

    private OrdinaryVillageExpansion() {
    }

    public static boolean isVillage(ResourceLocation id) {
        return id != null && id.getNamespace().equals("minecraft") && VILLAGE_IDS.contains(id.getPath());
    }

    public static long buildings(StructurePiecesBuilder pieces) {
        return pieces.build().pieces().stream().filter(OrdinaryVillageExpansion::isBuilding).count();
    }

    /**
     * True only when every expanded piece passes. The column set is shared across pieces, so
     * overlapping footprints are checked once.
     */
    public static boolean isBetterFit(Structure.GenerationContext context, GarsaVexConfig config,
            StructurePiecesBuilder vanilla, StructurePiecesBuilder expanded) {
        if (!(context.chunkGenerator() instanceof NoiseBasedChunkGenerator noise)
                || buildings(expanded) <= buildings(vanilla)) {
            return false;
        }
        EarthGeoData geography = EarthGeoData.require(config);
        GeographicHydrology freshwater = GeographicHydrology.require(config.hydrologyId(), config.scale());
        NativeVillageHeights heights = new NativeVillageHeights(noise, context.randomState(), context.heightAccessor());
        Set<Long> landColumns = new HashSet<>();
        for (StructurePiece piece : expanded.build().pieces()) {
            BoundingBox box = piece.getBoundingBox();
            // Under wrapping, a box whose X edges are not already canonical would straddle the
            // seam, so the layout is refused.
            if (config.wrapPolicy() != 0
                    && (geography.canonicalX(box.minX()) != box.minX()
                            || geography.canonicalX(box.maxX()) != box.maxX())) {
                return false;
            }
            if (!dryLand(config, geography, freshwater, box, landColumns)
                    || !naturalTerrain(config, heights, piece)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Coverage must be exactly 1.0, the column must be land, and the hydrology sample must not be
     * water. Columns already in checked are skipped.
     */
    private static boolean dryLand(GarsaVexConfig config, EarthGeoData geography, GeographicHydrology freshwater,
            BoundingBox box, Set<Long> checked) {
        for (int z = box.minZ(); z <= box.maxZ(); z++) {
            for (int x = box.minX(); x <= box.maxX(); x++) {
                if (checked.add(ChunkPos.asLong(x, z))
                        && (geography.coverage(x + 0.5D, z + 0.5D) != 1.0D || !geography.isLand(x, z)
                                || freshwater.sample(config, x, z).water())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Samples a grid every 4 blocks, clamped so the far edges are always included; minX 10 and
     * maxX 19 give x 10, 14, 18 and 19. The height spread may be at most 6 for buildings and 10
     * for other pieces.
     */
    private static boolean naturalTerrain(GarsaVexConfig config, NativeVillageHeights heights, StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        boolean building = isBuilding(piece);
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int z = box.minZ(); ; z = Math.min(z + 4, box.maxZ())) {
            for (int x = box.minX(); ; x = Math.min(x + 4, box.maxX())) {
                int floor = heights.sparseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG);
                // Equal ocean-floor and world-surface heights mean no water or other non-solid
                // blocks sit above the floor.
                if (floor <= config.seaLevel()
                        || floor != heights.sparseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG)) {
                    return false;
                }
                // A building's sampled floor must lie within 4 blocks of its placed Y plus its
                // ground-level delta.
                if (building && piece instanceof PoolElementStructurePiece pool
                        && Math.abs(floor - pool.getPosition().getY() - pool.getGroundLevelDelta()) > 4) {
                    return false;
                }
                low = Math.min(low, floor);
                high = Math.max(high, floor);
                // These breaks end the loops, since the clamped step stops at the max edge once it
                // is reached.
                if (x == box.maxX()) {
                    break;
                }
            }
            if (z == box.maxZ()) {
                break;
            }
        }
        return high - low <= (building ? 6 : 10);
    }

    /**
     * Counts only rigid single-pool pieces at least 5 blocks tall whose template sits in the
     * minecraft namespace and is named an enclosed house; a location without a left value gives
     * null and fails.
     */
    private static boolean isBuilding(StructurePiece piece) {
        if (!(piece instanceof PoolElementStructurePiece pool)
                || !(pool.getElement() instanceof SinglePoolElement single)
                || single.getProjection() != StructureTemplatePool.Projection.RIGID
                || piece.getBoundingBox().getYSpan() < 5) {
            return false;
        }
        ResourceLocation template = ((SinglePoolElementLocationAccessor) single).garsavex$getLocation()
                .left()
                .orElse(null);
        return template != null && template.getNamespace().equals("minecraft")
                && NativeVillageFunctionality.enclosedHouseTemplate(template.getPath());
    }
}
