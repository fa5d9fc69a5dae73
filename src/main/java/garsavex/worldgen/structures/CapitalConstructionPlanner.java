/*
 * Decides whether a capital's native city layout can be built on graded terrain, and assembles the
 * final piece list together with an optional airfield. city() requires every native piece to be a
 * pool element at the market piece's Y. It checks each piece's feathered envelope against
 * territory, land and water margins, then asks CapitalSiteGrading for edits through a survey
 * backed by top(), dry() and supported(). The resulting Preparation must fit the reference window
 * around the start chunk and keep a walk-in approach. Construction.attach then places it ahead of
 * the native and airfield pieces. Land checks are memoised per column in landApproval, so one
 * planner instance carries that cache across all its calls.
 */
package garsavex.worldgen.structures;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.EarthHydrologyDensity;
import garsavex.worldgen.EarthSurfaceCaveDensity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

final class CapitalConstructionPlanner {
    /**
     * Pairs grading edits with construction clearances; piece() builds a new
     * CapitalPreparationPiece on each call, and that constructor validates both lists.
     */
    record Preparation(List<CapitalSiteGrading.Edit> edits, List<CapitalPreparationPiece.Clearance> clearances) {
        CapitalPreparationPiece piece() { return new CapitalPreparationPiece(edits, clearances); }
    }

    /**
     * city() returns a non-null preparation with an empty rejection on success, and a null
     * preparation with a reason code otherwise.
     */
    record CityDecision(Preparation preparation, String rejection) {}

    record Construction(Preparation city, String cityStyle, String cityPreparationReason, CapitalAirfieldPlanner.Decision airfield) {
        /**
         * && binds tighter than ||, so this is true when a city preparation exists, or when an
         * airfield decision carries a placement.
         */
        boolean hasPieces() { return city != null || airfield != null && airfield.placement() != null; }

        /**
         * Builds a new builder in a fixed order: city preparation, then every native city piece,
         * then airfield preparation, then the airfield piece itself.
         */
        StructurePiecesBuilder attach(Structure.GenerationContext context, StructurePiecesBuilder nativeCity) {
            var complete = new StructurePiecesBuilder();
            if (city != null) complete.addPiece(city.piece());
            for (var piece : nativeCity.build().pieces()) complete.addPiece(piece);
            if (airfield != null && airfield.placement() != null) {
                var field = airfield.placement();
                if (field.preparation() != null) complete.addPiece(field.preparation().piece());
                complete.addPiece(field.piece(context));
            }
            return complete;
        }
    }

    /**
     * Compared with the signed coast distance sampled at the column centre, so land columns must
     * lie at least 16 blocks inland.
     */
    private static final int MINIMUM_COAST_DISTANCE = 16;
    /**
     * Territory is checked on the rectangle grown by 48 blocks, not on the rectangle itself.
     */
    private static final int CLEARING_INFLUENCE_MARGIN = 48;
    /**
     * Every column within 24 blocks of a clearing envelope must pass land().
     */
    private static final int WHOLE_TREE_LAND_MARGIN = 24;
    /**
     * Ground must sit at least 3 above sea level, and support is checked 3 blocks below the lower
     * of the original and prepared heights.
     */
    private static final int MINIMUM_SUPPORT = 3;
    private static final int MAX_REFERENCE_OFFSET = 7;

    private final GarsaVexConfig config;
    private final EarthGeoData data;
    private final GeographicHydrology rawHydrology;
    private final EarthHydrologyDensity hydrology;
    private final EarthSurfaceCaveDensity cave;
    private final NativeVillageHeights heights;
    private final CountryBoundary country, region;
    /**
     * Keyed by ChunkPos.asLong of block x and z, so each entry is one column, not a chunk; entries
     * are never removed.
     */
    private final HashMap<Long, Boolean> landApproval = new HashMap<>();

    CapitalConstructionPlanner(Structure.GenerationContext context, GarsaVexConfig config, EarthGeoData data,
                               NativeVillageHeights heights, CountryBoundary country, CountryBoundary region) {
        this.config = config;
        this.data = data;
        this.heights = heights;
        this.country = country;
        this.region = region;
        // Hydrology is kept only when the unwrapped function is itself an EarthHydrologyDensity;
        // when it is null, landUncached rejects every column, and so does every city.
        var density = EarthHydrologyDensity.unwrap(context.randomState().router().finalDensity());
        hydrology = density instanceof EarthHydrologyDensity marker ? marker : null;
        cave = EarthSurfaceCaveDensity.find(density);
        // Loaded only when hydrologyVersion is positive; a null value also makes land() false
        // everywhere.
        rawHydrology = config.hydrologyVersion() > 0
                ? GeographicHydrology.require(config.hydrologyId(), config.scale()) : null;
    }

    CityDecision city(ChunkPos start, StructurePiecesBuilder nativeCity) {
        var pieces = nativeCity.build().pieces();
        // The first piece is taken as the market, and its Y becomes the single target grade for
        // the whole city.
        if (pieces.isEmpty() || !(pieces.getFirst() instanceof PoolElementStructurePiece market)) {
            return new CityDecision(null, "unsupported_city_layout_for_preparation");
        }
        int ground = market.getPosition().getY();
        var cores = new ArrayList<CapitalSiteGrading.Rect>();
        var clearances = new ArrayList<CapitalPreparationPiece.Clearance>();
        for (var piece : pieces) {
            // One piece at a different Y, or of another type, rejects the whole layout, because
            // grading works toward one level.
            if (!(piece instanceof PoolElementStructurePiece pool) || pool.getPosition().getY() != ground) {
                return new CityDecision(null, "inconsistent_prepared_city_elevation");
            }
            var bounds = piece.getBoundingBox();
            var core = rectangle(bounds);
            var envelope = core.expand(CapitalSiteGrading.CITY.feather());
            if (!clearingTerritory(envelope)) return new CityDecision(null,
                    "city_preparation_crosses_territory_or_water_margin");
            cores.add(core);
            // Example: ground 70 and a piece top of 82 give a clearance from 64 to 87, 23 layers
            // high. A piece more than 29 above ground exceeds Clearance's 40-layer limit, and its
            // constructor throws.
            clearances.add(new CapitalPreparationPiece.Clearance(
                    envelope, ground - 6, bounds.maxY() + 5));
        }
        // All cores are graded together toward the market's Y; a null plan carries the grader's
        // own rejection reason.
        var grade = grade(cores, ground, CapitalSiteGrading.CITY);
        if (grade.plan() == null) return new CityDecision(null, grade.rejection());
        var prepared = new Preparation(grade.plan().edits(), List.copyOf(clearances));
        // Building the piece here runs its validation, and its bounding box covers both the
        // clearances and the edits, all of which must fall inside the reference window.
        if (!referencesReach(rectangle(prepared.piece().getBoundingBox()), start)) {
            return new CityDecision(null, "city_preparation_outside_native_reference_reach");
        }
        if (!CapitalCityPilot.hasWalkInApproach(data, pieces, heights, market, ground + 1)) {
            return new CityDecision(null, "prepared_city_has_no_walk_in_approach");
        }
        return new CityDecision(prepared, "");
    }

    /**
     * The survey's safe test needs the original height within 5 of the target, so a column at 76
     * fails for target 70. It also needs dry ground. Beyond that, a non-core column that is left
     * unchanged passes; any other column must be supported at both heights.
     */
    CapitalSiteGrading.Decision grade(List<CapitalSiteGrading.Rect> cores, int target,
                                      CapitalSiteGrading.Limits limits) {
        return CapitalSiteGrading.plan(cores, target, limits, new CapitalSiteGrading.Survey() {
            @Override public int ground(int x, int z) { return top(x, z); }
            @Override public boolean safe(int x, int z, int original, int prepared, boolean core) {
                return Math.abs(original - target) <= 5 && dry(x, z, original)
                        && (!core && original == prepared || supported(x, z, original, prepared));
            }
        });
    }

    /**
     * OCEAN_FLOOR_WG gives the first Y above the highest motion-blocking block, so subtracting one
     * yields the top solid block.
     */
    int top(int x, int z) { return heights.height(x, z, Heightmap.Types.OCEAN_FLOOR_WG) - 1; }

    /**
     * Rect east and south are exclusive, so the far corner checked is east-1, south-1. The country
     * boundary is required, because inside() is false for null, while the region is optional.
     */
    boolean territory(CapitalSiteGrading.Rect rect) {
        return data.contains(rect.west(), rect.north()) && data.contains(rect.east() - 1, rect.south() - 1)
                && inside(country, rect) && (region == null || inside(region, rect));
    }

    private boolean inside(CountryBoundary boundary, CapitalSiteGrading.Rect rect) {
        return boundary != null
                && VillageSiteSelector.territory(boundary, data, rect.west(), rect.north(), rect.east(), rect.south());
    }

    /**
     * The halo is scanned column by column. Example: a 40 by 40 envelope gives an 88 by 88 halo,
     * which is 7,744 land lookups, cached after the first.
     */
    boolean clearingTerritory(CapitalSiteGrading.Rect rect) {
        if (!clearingBounds(rect)) return false;
        var halo = rect.expand(WHOLE_TREE_LAND_MARGIN);
        for (int z = halo.north(); z < halo.south(); z++)
            for (int x = halo.west(); x < halo.east(); x++) if (!land(x, z)) return false;
        return true;
    }

    boolean clearingBounds(CapitalSiteGrading.Rect rect) {
        return territory(clearingInfluence(rect));
    }

    static CapitalSiteGrading.Rect clearingInfluence(CapitalSiteGrading.Rect rect) {
        return rect.expand(CLEARING_INFLUENCE_MARGIN);
    }

    /**
     * With WORLD_SURFACE_WG counting any non-air block, equality with the solid top means nothing
     * such as water rests on the column.
     */
    boolean dry(int x, int z, int original) {
        return original >= config.seaLevel() + MINIMUM_SUPPORT && land(x, z)
                && heights.height(x, z, Heightmap.Types.WORLD_SURFACE_WG) - 1 == original;
    }

    private boolean land(int x, int z) {
        return landApproval.computeIfAbsent(ChunkPos.asLong(x, z), ignored -> landUncached(x, z));
    }

    /**
     * Needs full data coverage, a land cell, at least 16 blocks of signed coast distance, and
     * neither hydrology source marking the column as influenced.
     */
    private boolean landUncached(int x, int z) {
        return data.contains(x, z) && data.coverage(x, z) >= 1 && data.isLand(x, z)
                && data.getSignedCoastDistance(x + 0.5, z + 0.5) >= MINIMUM_COAST_DISTANCE
                && rawHydrology != null && !rawHydrology.sample(x, z).influenced()
                && hydrology != null && !hydrology.field(x, z).influenced();
    }

    // Dry ground whose column is cave-free from the top down to three blocks below it.
    boolean stableGround(int x, int z, int original) {
        // Passing original as the prepared height sets the lower bound to original-3, so shallow
        // support of at least 4 is required.
        return dry(x, z, original) && supported(x, z, original, original);
    }

    // Dry ground with at least eight blocks of shallow support and no cave carving in the top eight blocks.
    boolean certifiedNaturalBand(int x, int z, int original) {
        // Stricter than stableGround: eight layers, original-7 through original, must all be
        // cave-free, and a missing cave function fails.
        if (cave == null || !dry(x, z, original)
                || heights.shallowSupport(x, z) < 8) return false;
        for (int y = original - 7; y <= original; y++) {
            if (cave.caveWeight(new DensityFunction.SinglePointContext(x, y, z)) >= 1e-6D) return false;
        }
        return true;
    }

    private boolean supported(int x, int z, int original, int prepared) {
        // Example: original 70 and prepared 68 give lower 65. That needs shallowSupport of at
        // least 6, and no cave weight from 65 up to 70. The scan stops at original even when
        // prepared is higher.
        int lower = Math.min(original, prepared) - MINIMUM_SUPPORT;
        if (prepared < config.seaLevel() + MINIMUM_SUPPORT || cave == null
                || heights.shallowSupport(x, z) < original - lower + 1) return false;
        for (int y = lower; y <= original; y++) {
            if (cave.caveWeight(new DensityFunction.SinglePointContext(x, y, z)) >= 1e-6D) return false;
        }
        return true;
    }

    static CapitalSiteGrading.Rect rectangle(BoundingBox box) {
        // BoundingBox maxima are inclusive and Rect's east and south are exclusive, so a box
        // spanning x 0..15 becomes west 0, east 16.
        return new CapitalSiteGrading.Rect(box.minX(), box.minZ(), box.maxX() + 1, box.maxZ() + 1);
    }

    static boolean referencesReach(CapitalSiteGrading.Rect rect, ChunkPos start) {
        var bounds = referenceWindow(start);
        return bounds.contains(rect.west(), rect.north()) && bounds.contains(rect.east() - 1, rect.south() - 1);
    }

    static CapitalSiteGrading.Rect referenceWindow(ChunkPos start) {
        // For a chunk whose minimum block is 0,0 the window runs from -112 to 128 on each axis:
        // seven chunks before the start chunk and eight from its edge onward, 240 blocks in all.
        int before = 112;
        int after = 128;
        return new CapitalSiteGrading.Rect(start.getMinBlockX() - before, start.getMinBlockZ() - before,
                start.getMinBlockX() + after, start.getMinBlockZ() + after);
    }
}
