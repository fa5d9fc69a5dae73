/*
 * Checks whether a village layout assembled by the native jigsaw pieces can sit on the
 * Earth-derived terrain. It returns an empty string when the layout fits, or a short reason code
 * for the first check that fails. The four-argument validate first checks the piece count and
 * piece types. It then walks each piece's bounding box column by column, testing the reserved
 * footprint, the country territory, geographic land and freshwater data, and the native
 * heightmaps. Ground heights go into one map shared by all pieces, so the cliff checks also
 * compare columns against pieces examined earlier.
 */
package garsavex.worldgen.structures;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.EarthBiomeSource;

import java.util.HashMap;
import java.util.List;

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

/** Native-layout terrain preflight for village pieces. */
public final class VillageTerrainValidator {
    private VillageTerrainValidator() {}

    /** Return empty when playable; otherwise a diagnostic reason. */
    public static String validate(Structure.GenerationContext context, VillageSiteSelector.Site site,
                                  StructurePiecesBuilder collector) {
        // The cast requires a NoiseBasedChunkGenerator; any other chunk generator makes it throw
        // ClassCastException.
        return validate(context, site, collector, new NativeVillageHeights(
                (NoiseBasedChunkGenerator) context.chunkGenerator(),
                context.randomState(),
                context.heightAccessor()));
    }

    /** Variant using the given native heights. */
    public static String validate(Structure.GenerationContext context, VillageSiteSelector.Site site,
                                  StructurePiecesBuilder collector, NativeVillageHeights nativeHeights) {
        EarthBiomeSource source = (EarthBiomeSource) context.biomeSource();
        GarsaVexConfig config = source.config();
        EarthGeoData data = EarthGeoData.require(config);
        CapitalDataset dataset = CapitalDataset.require(config.villages().datasetId());
        CountryBoundary country = dataset.country(site.capital().country_code());
        VillageFootprintPolicy policy = VillageFootprintPolicy.atScale(config.scale());
        HashMap<Long, Integer> heights = new HashMap<>();
        List<StructurePiece> pieces = collector.build().pieces();
        if (pieces.size() < 3) return "native_layout_too_small";
        // This whole-list check runs before the loop, so an unsupported element is reported ahead
        // of any footprint or terrain failure on earlier pieces.
        if (pieces.stream().anyMatch(piece -> !(piece instanceof PoolElementStructurePiece pool)
                || !(pool.getElement() instanceof SinglePoolElement))) {
            return "unbounded_or_unsupported_native_pool_element";
        }
        int buildings = 0;
        for (StructurePiece piece : pieces) {
            if (!(piece instanceof PoolElementStructurePiece pool)
                    || !(pool.getElement() instanceof SinglePoolElement)) {
                return "unbounded_or_unsupported_native_pool_element";
            }
            BoundingBox box = piece.getBoundingBox();
            // The footprint is a square reaching radius blocks each way from the chunk's minimum
            // corner. For example, with radius 48 and a minimum x of 160, piece x must stay within
            // 112..208.
            int radius = policy.reserveRadius(), cx = site.chunk().getMinBlockX(),
                    cz = site.chunk().getMinBlockZ();
            if (box.minX() < cx - radius || box.maxX() > cx + radius
                    || box.minZ() < cz - radius || box.maxZ() > cz + radius) {
                return "native_piece_exceeds_reserved_footprint";
            }
            // Territory is tested on the box grown by one block to the west and north and by two
            // blocks to the east and south.
            if (!VillageSiteSelector.territory(country, data, box.minX() - 1, box.minZ() - 1,
                    box.maxX() + 2, box.maxZ() + 2)) {
                return "native_piece_crosses_country_boundary";
            }
            boolean rigid = pool.getElement().getProjection() == StructureTemplatePool.Projection.RIGID;
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (int z = box.minZ(); z <= box.maxZ(); z++) for (int x = box.minX(); x <= box.maxX(); x++) {
                // Every column must lie inside the geographic data, be fully covered (coverage
                // exactly 1.0) and be land.
                if (!data.contains(x, z) || data.coverage(x, z) < 1.0 || !data.isLand(x, z)) {
                    return "native_piece_over_geographic_water";
                }
                // The freshwater and bank test applies only from biome version 11 onward.
                if (source.config().biomeVersion() >= 11
                        && GeographicHydrology.require(source.config().hydrologyId(), source.config().scale())
                        .sample(source.config(), x, z).influenced()) {
                    return "native_piece_over_geographic_freshwater_or_bank";
                }
                // ChunkPos.asLong is used here as a packed block-column key, with x in the low 32
                // bits and z in the high 32 bits.
                long key = ChunkPos.asLong(x, z);
                // Subtracting 1 turns the heightmap value, which is the first free y, into the y
                // of the top ground block.
                int h = heights.computeIfAbsent(key, packed -> nativeHeights.height(xOf(packed), zOf(packed),
                        Heightmap.Types.OCEAN_FLOOR_WG) - 1);
                int water = nativeHeights.height(x, z, Heightmap.Types.WORLD_SURFACE_WG) - 1;
                // Ground below sea level, or a world surface above the ground, means water or void
                // covers the column.
                if (h < config.seaLevel() || water > h) return "native_piece_over_water_or_low_void";
                low = Math.min(low, h); high = Math.max(high, h);
                // The rigid piece's ground level is position y plus groundLevelDelta minus 1. For
                // example, 70 + 1 - 1 = 70 against terrain at 74 gives a difference of 4, which is
                // rejected.
                if (rigid && Math.abs(pool.getPosition().getY() + pool.getGroundLevelDelta() - 1 - h) > 3) {
                    return "native_building_requires_excessive_foundation_or_excavation";
                }
                // West and north heights exist only if those columns were already sampled, either
                // earlier in this scan or by an earlier piece.
                Integer west = heights.get(ChunkPos.asLong(x - 1, z));
                Integer north = heights.get(ChunkPos.asLong(x, z - 1));
                if (west != null && Math.abs(h - west) > 3 || north != null && Math.abs(h - north) > 3) {
                    return "native_piece_crosses_cliff";
                }
            }
            // Height spread within one piece may be at most 6 for rigid pieces and 10 for others.
            if (high - low > (rigid ? 6 : 10)) return "native_piece_terrain_too_irregular";
            // Only rigid pieces at least 5 blocks tall count as buildings, and the layout needs
            // two of them.
            if (rigid && box.getYSpan() >= 5) buildings++;
        }
        return buildings >= 2 ? "" : "native_layout_has_insufficient_buildings";
    }

    /**
     * These reverse asLong: the int cast keeps the low 32 bits (x), and the shift brings down the
     * high 32 bits (z).
     */
    private static int xOf(long key) { return (int) key; }
    private static int zOf(long key) { return (int) (key >> 32); }
}
