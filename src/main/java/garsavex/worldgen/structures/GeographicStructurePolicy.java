/*
 * Decides whether vanilla structures may start at a site in worlds driven by EarthBiomeSource, in
 * two stages. allowsCandidate screens a chunk against the configured categories. For categories
 * with a region rule, it also tests the latitude/longitude rectangle of the temple footprint
 * against allowed regions through GeographicStructureRegions. allowsNativePosition then checks the
 * concrete start position, depending on category, against map coverage, land or water, inland
 * biome, terrain, hydrology or tree cover. Both methods return true for other biome sources, a
 * disabled policy, and structures outside the minecraft namespace or without a category, so only
 * mapped vanilla structures are constrained.
 */
package garsavex.worldgen.structures;

import garsavex.config.GarsaVexConfig;
import garsavex.config.GeographicStructureConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.EarthEcosystemClimate;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure;
import net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure;

/** Geographic rules deciding where vanilla structures may start. */
public final class GeographicStructurePolicy {
    /**
     * Block offsets of the centre and of four points 16 blocks away along each axis; all of them
     * must be covered, land and well treed for a woodland mansion.
     */
    private static final int[][] FOREST_SUPPORT = {
        {0, 0}, {-16, 0}, {16, 0}, {0, -16}, {0, 16}
    };
    /**
     * Block offsets of the centre and of four diagonal points spanning -29 to 28 on each axis; all
     * of them must be covered water for an ocean monument.
     */
    private static final int[][] MONUMENT_WATER = {
        {0, 0}, {-29, -29}, {-29, 28}, {28, -29}, {28, 28}
    };

    private GeographicStructurePolicy() {
    }

    /**
     * Rejection comes from one of these: a disallowed category; a desert-pyramid or jungle-temple
     * key bound to a structure of another class; an empty region list; a footprint whose east
     * longitude is not east of its west longitude; or a footprint outside every allowed region.
     */
    public static boolean allowsCandidate(Structure structure, Structure.GenerationContext context) {
        if (!(context.biomeSource() instanceof EarthBiomeSource source)) {
            return true;
        }
        GeographicStructureConfig policy = source.config().villages().geographicStructures();
        if (!policy.enabled()) {
            return true;
        }
        ResourceLocation key = key(context, structure);
        GeographicStructureConfig.Category category = category(key);
        if (category == null) {
            return true;
        }
        if (!policy.allowsCategory(category)) {
            return false;
        }
        if (!category.hasRegionRule()) {
            return true;
        }
        // Ties the category to the expected structure class, so the footprint width used below
        // matches the structure actually being placed.
        if ((category == GeographicStructureConfig.Category.DESERT_PYRAMIDS && !(structure instanceof DesertPyramidStructure))
                || (category == GeographicStructureConfig.Category.JUNGLE_TEMPLES && !(structure instanceof JungleTempleStructure))) {
            return false;
        }
        List<String> allowed = policy.regionsFor(category);
        // An empty allow-list for a category with a region rule means the structure may appear
        // nowhere.
        if (allowed.isEmpty()) {
            return false;
        }
        // The whole temple footprint must lie inside an allowed region.
        EarthGeoData data = EarthGeoData.require(source.config());
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        // The footprint runs from the chunk's minimum corner to width blocks further in x and z.
        // For example, chunk (2, -1) for a pyramid gives corners (32, -16) and (53, 5).
        int width = templeWidth(category);
        GeoCoordinate northwest = data.mapper().blockToGeo(x, z);
        GeoCoordinate southeast = data.mapper().blockToGeo(x + width, z + width);
        // A footprint whose northwest longitude is not below its southeast longitude straddles the
        // map's east-west seam or has no width. Rectangle would throw for such an envelope, so the
        // candidate is refused here instead.
        if (northwest.longitude() >= southeast.longitude()) {
            return false;
        }
        return GeographicStructureRegions.contains(
            source.config().villages().datasetId(), allowed,
            new GeographicStructureRegions.Rectangle(northwest.longitude(), southeast.latitude(),
                southeast.longitude(), northwest.latitude()));
    }

    public static boolean allowsNativePosition(Structure structure, Structure.GenerationContext context, BlockPos position) {
        if (!(context.biomeSource() instanceof EarthBiomeSource source)
            || !source.config().villages().geographicStructures().enabled()) {
            return true;
        }
        ResourceLocation key = key(context, structure);
        GeographicStructureConfig.Category category = category(key);
        if (category == null) {
            return true;
        }
        // These categories get no positional rule and pass as soon as their category is known.
        switch (category) {
            case PILLAGER_OUTPOSTS, RUINED_PORTALS, MINESHAFTS, ANCIENT_CITIES, TRIAL_CHAMBERS, TRAIL_RUINS -> {
                return true;
            }
            default -> {
            }
        }

        GarsaVexConfig config = source.config();
        EarthGeoData data = EarthGeoData.require(config);
        int x = position.getX();
        int z = position.getZ();
        int sea = config.seaLevel();
        // A start column without full map coverage rejects every category that reaches this point,
        // even buried treasure.
        if (!covered(data, x, z)) {
            return false;
        }
        boolean land = data.isLand(x, z);
        return switch (category) {
            case DESERT_PYRAMIDS, JUNGLE_TEMPLES -> land
                && appropriateTempleBiome(source, data, position, category)
                && templeTerrain(source, data, context, category);
            case IGLOOS -> land && switch (inlandBiome(source, data, x, z)) {
                case "snowy_plains", "snowy_taiga", "snowy_slopes" -> true;
                default -> false;
            };
            case SWAMP_HUTS -> land && inlandBiome(source, data, x, z).equals("swamp");
            case WOODLAND_MANSIONS -> land && coherentForest(source, data, x, z);
            case BURIED_TREASURES -> land;
            // Beached shipwrecks need land. All other shipwrecks, like ocean ruins, need water
            // with the start at least two blocks below sea level, for example y <= 61 at sea level
            // 63.
            case SHIPWRECKS -> key.getPath().equals("shipwreck_beached") ? land : !land && position.getY() <= sea - 2;
            case OCEAN_RUINS -> !land && position.getY() <= sea - 2;
            // The worldgen ocean-floor height at the start must be at least eight blocks under sea
            // level, for example at most 55 with sea level 63.
            case OCEAN_MONUMENTS -> !land && monumentWater(data, x, z)
                && context.chunkGenerator().getFirstOccupiedHeight(x, z,
                    Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(),
                    context.randomState()) <= sea - 8;
            // Any category without its own case here is accepted.
            default -> true;
        };
    }

    /**
     * Registry.getKey returns null for an unregistered structure, and category turns that into no
     * category.
     */
    private static ResourceLocation key(Structure.GenerationContext context, Structure structure) {
        return context.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure);
    }

    private static GeographicStructureConfig.Category category(ResourceLocation key) {
        // Only the minecraft namespace is mapped, so structures from other namespaces pass both
        // checks.
        return key == null || !key.getNamespace().equals("minecraft") ? null
            : GeographicStructureConfig.Category.forVanillaStructure(key.getPath());
    }

    private static boolean covered(EarthGeoData data, int x, int z) {
        // Full coverage at the block centre is required; any fractional coverage counts as
        // uncovered.
        return data.coverage(x + 0.5, z + 0.5) == 1.0;
    }

    private static int templeWidth(GeographicStructureConfig.Category category) {
        // Footprint edge in blocks: 21 for desert pyramids and 15 otherwise, which in this class
        // means jungle temples.
        return category == GeographicStructureConfig.Category.DESERT_PYRAMIDS ? 21 : 15;
    }

    private static boolean appropriateTempleBiome(
        EarthBiomeSource source, EarthGeoData data, BlockPos position,
        GeographicStructureConfig.Category category
    ) {
        String biome = inlandBiome(source, data, position.getX(), position.getZ());
        return category == GeographicStructureConfig.Category.DESERT_PYRAMIDS
            ? biome.equals("desert")
            : biome.equals("jungle") || biome.equals("bamboo_jungle");
    }

    /**
     * Returns the biome name the climate decision gives for the column's climate cell; callers
     * combine it with their own land test.
     */
    private static String inlandBiome(EarthBiomeSource source, EarthGeoData data, int x, int z) {
        // Evaluate the center of the owning 4x4 climate cell.
        GeoCoordinate geo = data.mapper().blockCenterToGeo(
            Math.floorDiv(x, 4) * 4 + 2, Math.floorDiv(z, 4) * 4 + 2);
        return EarthEcosystemClimate.decision(geo.latitude(), geo.longitude(), source.config()).biome();
    }

    /**
     * Every footprint column is tested against map coverage, land and hydrology first. Only then
     * are nine heightmap samples read at the corners, edge midpoints and centre, for example
     * offsets 0, 10 and 20 for a 21-wide pyramid.
     */
    private static boolean templeTerrain(
        EarthBiomeSource source, EarthGeoData data, Structure.GenerationContext context,
        GeographicStructureConfig.Category category
    ) {
        GarsaVexConfig config = source.config();
        GeographicHydrology hydrology = GeographicHydrology.require(config.hydrologyId(), config.scale());
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int width = templeWidth(category);
        for (int dz = 0; dz < width; dz++) { // Every footprint column must be covered, dry land.
            for (int dx = 0; dx < width; dx++) {
                int columnX = x + dx;
                int columnZ = z + dz;
                // Any hydrology influence on any single column rejects the whole site.
                if (!covered(data, columnX, columnZ) || !data.isLand(columnX, columnZ)
                    || hydrology.sample(config, columnX, columnZ).influenced()) {
                    return false;
                }
            }
        }
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        int[] offsets = {0, width / 2, width - 1};
        for (int dz : offsets) { // Sampled ground must be above sea level, unobstructed and fairly flat.
            for (int dx : offsets) {
                int floor = context.chunkGenerator().getFirstOccupiedHeight(
                    x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG,
                    context.heightAccessor(), context.randomState());
                int surface = context.chunkGenerator().getFirstOccupiedHeight(
                    x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
                // The surface height must match the ocean-floor height, which means nothing
                // non-solid such as water lies above the ground. A floor below sea level fails
                // outright.
                if (floor < config.seaLevel() || surface != floor) {
                    return false;
                }
                low = Math.min(low, floor);
                high = Math.max(high, floor);
            }
        }
        // The spread between the lowest and highest sampled floor may be at most 8 blocks for
        // pyramids and 10 for jungle temples. For example, floors 64 and 73 fail a pyramid but
        // pass a temple.
        return high - low <= (category == GeographicStructureConfig.Category.DESERT_PYRAMIDS ? 8 : 10);
    }

    private static boolean coherentForest(EarthBiomeSource source, EarthGeoData data, int x, int z) {
        GeographicEcosystems ecosystems = GeographicEcosystems.require(source.config().ecosystemId());
        for (int[] offset : FOREST_SUPPORT) {
            int columnX = x + offset[0];
            int columnZ = z + offset[1];
            if (!covered(data, columnX, columnZ) || !data.isLand(columnX, columnZ)) {
                return false;
            }
            GeoCoordinate geo = data.mapper().blockCenterToGeo(columnX, columnZ);
            // Tree density below 0.50 at any single point rejects the mansion.
            if (ecosystems.sample(geo.latitude(), geo.longitude()).tree() < 0.50) {
                return false;
            }
        }
        // Every sampled point of the fixed pattern has enough tree cover.
        return true;
    }

    private static boolean monumentWater(EarthGeoData data, int x, int z) {
        for (int[] offset : MONUMENT_WATER) {
            int columnX = x + offset[0];
            int columnZ = z + offset[1];
            // Fails as soon as one sample is uncovered or lies on land.
            if (!covered(data, columnX, columnZ) || data.isLand(columnX, columnZ)) {
                return false;
            }
        }
        return true;
    }
}
