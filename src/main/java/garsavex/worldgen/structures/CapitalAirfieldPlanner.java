/*
 * Chooses where a starter airfield goes beside a capital city, or reports why none fits. select
 * walks the poses from candidates, nearest offset first, and drops each one through rectangle
 * tests (reference reach, city overlap, territory, other capitals' reservations) and a coarse
 * height sample before spending one of a few exact surveys. Prepared sites are graded and get
 * clearance volumes, while natural sites must already be level and are certified by
 * NaturalAirfieldClearance. Each rejected candidate adds one to its reason's count, returned with
 * the Decision. The rotation helpers keep local template coordinates in step with the Rotation
 * handed to the native piece.
 */
package garsavex.worldgen.structures;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.structures.CapitalSiteGrading.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Selects deterministic starter airfields near one real capital. */
final class CapitalAirfieldPlanner {
    /**
     * Counts candidates that pass every coarse test; the fifth such candidate ends the search with
     * the budget reason without being surveyed, and a surveyed candidate that fails later still
     * uses its slot.
     */
    private static final int MAX_EXACT_SURVEYS = 4;
    /**
     * Each approach strip spans 32 rows, one of which overlaps the template's end row.
     */
    private static final int APPROACH_LENGTH = 32;
    /** Blocks added around each peer capital's search radius when reserving its area. */
    private static final int PEER_RESERVATION_MARGIN = 172;
    private static final String TEMPLATE_ROOT = "garsavex:capital_airfields/v1/";
    /**
     * Local template footprint with west and north inclusive and east and south exclusive: 42 by
     * 168 blocks. piece() checks the rotated copy against the loaded template.
     */
    private static final Rect TEMPLATE = new Rect(0, 0, 42, 168);

    /**
     * Local rectangles the grader levels in prepared mode, each widened by the airfield feather;
     * all lie inside TEMPLATE, the first covering columns 0 to 18 over rows 1 to 166.
     */
    private static final List<Rect> CORES = List.of(
            new Rect(0, 1, 19, 167),
            new Rect(19, 73, 26, 82),
            new Rect(26, 67, 41, 101));

    /**
     * Strips past both short ends: x from -3 to 21, with z from -31 to 0 at the north end and z
     * from 167 to 198 at the south end, each sharing one row with the template.
     */
    private static final List<Rect> APPROACHES = List.of(
            new Rect(TEMPLATE.west() - 3, 1 - APPROACH_LENGTH, TEMPLATE.east() - 20, 1),
            new Rect(TEMPLATE.west() - 3, TEMPLATE.south() - 1, TEMPLATE.east() - 20,
                     TEMPLATE.south() + APPROACH_LENGTH - 1));

    /**
     * placement is null on rejection, and rejections counts the failure reason of each candidate
     * that was turned down.
     */
    record Decision(Placement placement, String reason, int exactSurveys, Map<String, Integer> rejections) {
        /**
         * Used for outcomes reached before any candidate is tried, and for the per-candidate
         * result of naturalPlacement, to which select adds its own counts.
         */
        Decision(Placement placement, String reason) {
            this(placement, reason, 0, Map.of());
        }
    }

    /**
     * pavement is the runway surface height, expectedBounds the rotated template footprint, and
     * preparation is null for natural sites.
     */
    record Placement(int x, int pavement, int z, Rotation rotation, boolean tower, Rect expectedBounds,
                     CapitalConstructionPlanner.Preparation preparation) {
        /**
         * Builds the rigid template piece and throws IllegalStateException unless the loaded
         * template's rotated bounds equal expectedBounds and it is 12 blocks tall, so a template
         * whose size no longer matches the planned footprint is never placed.
         */
        PoolElementStructurePiece piece(Structure.GenerationContext context) {
            LegacySinglePoolElement element = (LegacySinglePoolElement) StructurePoolElement.legacy(
                    TEMPLATE_ROOT + (tower ? "tower" : "basic")).apply(StructureTemplatePool.Projection.RIGID);
            // The template starts one block below the pavement, so with a 12-block span the piece
            // covers pavement - 1 through pavement + 10.
            BlockPos position = new BlockPos(x, pavement - 1, z);
            StructureTemplateManager templates = context.structureTemplateManager();
            BoundingBox box = element.getBoundingBox(templates, position, rotation);
            if (!expectedBounds.equals(CapitalConstructionPlanner.rectangle(box)) || box.getYSpan() != 12) {
                throw new IllegalStateException("Saved starter airfield template bounds changed");
            }
            return new PoolElementStructurePiece(templates, element, position, 1, rotation, box,
                    JigsawStructure.DEFAULT_LIQUID_SETTINGS);
        }
    }

    /**
     * (x, z) is where local (0, 0) lands, turn indexes Rotation.values(), and distanceSquared is
     * only a sort key taken from the candidate offset.
     */
    record Pose(int x, int z, int turn, int distanceSquared) {
        int x(int localX, int localZ) {
            return x + rotateX(localX, localZ, turn);
        }

        int z(int localX, int localZ) {
            return z + rotateZ(localX, localZ, turn);
        }

        /**
         * Rotates the inclusive corners, then restores exclusive east and south; with turn 1,
         * TEMPLATE's corners (0,0) and (41,167) map to (0,0) and (-167,41), giving west -167,
         * north 0, east 1, south 42.
         */
        Rect rotate(Rect local) {
            int x0 = x(local.west(), local.north());
            int x1 = x(local.east() - 1, local.south() - 1);
            int z0 = z(local.west(), local.north());
            int z1 = z(local.east() - 1, local.south() - 1);
            return new Rect(Math.min(x0, x1), Math.min(z0, z1), Math.max(x0, x1) + 1, Math.max(z0, z1) + 1);
        }
    }

    /**
     * Running minimum and maximum of sampled surface heights.
     */
    private record Relief(int low, int high) {
        Relief add(int height) {
            return new Relief(Math.min(low, height), Math.max(high, height));
        }
    }

    private CapitalAirfieldPlanner() {
    }

    /**
     * Returns the first accepted candidate; surveys and piece building run only for candidates
     * that passed every earlier test.
     */
    static Decision select(Structure.GenerationContext context, GarsaVexConfig config, EarthGeoData data,
                           CapitalLocation capital, ChunkPos start, BoundingBox cityBounds,
                           List<CapitalLocation> peers, CapitalConstructionPlanner terrain,
                           VillageStructureConflicts.Checker conflicts) {
        if (!config.villages().settlement().starterAirfields()) return new Decision(null, "airfields_disabled");
        boolean prepare = config.villages().settlement().prepareAirfieldSites();
        // The city rectangle widened by 8 blocks must stay clear of the template and of every
        // protected area.
        Rect city = CapitalConstructionPlanner.rectangle(cityBounds).expand(8);
        List<Rect> peerReservations = peerReservations(config, data, capital, peers);
        // Counts each rejection reason; merge adds one per failing candidate.
        TreeMap<String, Integer> rejected = new TreeMap<>();
        int surveys = 0;
        for (Pose pose : candidates(city, start)) {
            Rect template = pose.rotate(TEMPLATE);
            List<Rect> cores = CORES.stream().map(pose::rotate).toList();
            List<Rect> approaches = APPROACHES.stream().map(pose::rotate).toList();
            // Prepared sites protect only the feathered cores that the grader reshapes, natural
            // sites the whole template; both then add the approaches.
            ArrayList<Rect> protectedAreas = new ArrayList<>(cores.size() + approaches.size());
            if (prepare) {
                for (Rect core : cores) protectedAreas.add(core.expand(CapitalSiteGrading.AIRFIELD.feather()));
            } else {
                protectedAreas.add(template);
            }
            protectedAreas.addAll(approaches);
            // Both the template and every protected area must lie within the reach that
            // referencesReach allows from the start chunk.
            if (!CapitalConstructionPlanner.referencesReach(template, start) || protectedAreas.stream()
                    .anyMatch(area -> !CapitalConstructionPlanner.referencesReach(area, start))) {
                rejected.merge("airfield_exceeds_native_reference_reach", 1, Integer::sum);
                continue;
            }
            // In natural mode each protected area is widened by FLAT_MARGIN, the halo
            // naturalPlacement later checks; in prepared mode the areas are tested as they are.
            if (template.intersects(city) || protectedAreas.stream()
                    .anyMatch(area -> (prepare ? area : area.expand(NaturalAirfieldClearance.FLAT_MARGIN)).intersects(city))) {
                rejected.merge("airfield_overlaps_capital_or_approach", 1, Integer::sum);
                continue;
            }
            // Territory must hold for the template plus 8 blocks; prepared areas use
            // clearingBounds, natural areas the margin-widened territory test.
            if (!terrain.territory(template.expand(8)) || protectedAreas.stream()
                    .anyMatch(area -> prepare ? !terrain.clearingBounds(area)
                            : !terrain.territory(area.expand(NaturalAirfieldClearance.FLAT_MARGIN)))) {
                rejected.merge("airfield_crosses_country_region_or_map_edge", 1, Integer::sum);
                continue;
            }
            // Each area's clearing influence, not the bare area, must miss every other capital's
            // reservation.
            if (protectedAreas.stream().anyMatch(area -> peerReservations.stream()
                    .anyMatch(CapitalConstructionPlanner.clearingInfluence(area)::intersects))) {
                rejected.merge("airfield_intersects_other_capital_reservation", 1, Integer::sum);
                continue;
            }
            // The coarse estimate keeps the pavement at least 3 blocks above sea level.
            Pavement surface = approximatePavement(pose, approaches, terrain, config.seaLevel() + 3, prepare);
            if (!surface.rejection().isEmpty()) {
                rejected.merge(surface.rejection(), 1, Integer::sum);
                continue;
            }
            int y = surface.height();
            // The check comes before the increment, so at most four candidates are surveyed and
            // the count returned here is 4.
            if (surveys == MAX_EXACT_SURVEYS) {
                return new Decision(null, "airfield_exact_survey_budget", surveys, Map.copyOf(rejected));
            }
            surveys++;
            // Natural mode records naturalPlacement's reason on failure and moves on to the next
            // pose.
            if (!prepare) {
                Decision result = naturalPlacement(context, config, data, terrain, conflicts, pose, y,
                        template, protectedAreas);
                if (result.placement() != null) {
                    return new Decision(result.placement(), result.reason(), surveys, Map.copyOf(rejected));
                }
                rejected.merge(result.reason(), 1, Integer::sum);
                continue;
            }
            if (protectedAreas.stream().anyMatch(area -> !terrain.clearingTerritory(area))) {
                rejected.merge("airfield_clearing_crosses_water_or_boundary", 1, Integer::sum);
                continue;
            }
            // Volumes reach from 6 blocks below the pavement (5 under approaches, matching the
            // lowest ground approachClear allows) to 26 above.
            ArrayList<CapitalPreparationPiece.Clearance> clearances = new ArrayList<>();
            for (Rect core : cores) {
                clearances.add(new CapitalPreparationPiece.Clearance(
                        core.expand(CapitalSiteGrading.AIRFIELD.feather()), y - 6, y + 26));
            }
            for (Rect approach : approaches) {
                clearances.add(new CapitalPreparationPiece.Clearance(approach, y - 5, y + 26));
            }
            // Scans every approach column, where approximatePavement used only a 3 by 3 sample.
            if (approaches.stream().anyMatch(approach -> !approachClear(approach, y, terrain))) {
                rejected.merge("airfield_approach_terrain_or_water", 1, Integer::sum);
                continue;
            }
            // A null plan means the grader refused these cores at height y, and its rejection
            // reason is counted.
            CapitalSiteGrading.Decision grade = terrain.grade(cores, y, CapitalSiteGrading.AIRFIELD);
            if (grade.plan() == null) {
                rejected.merge(grade.rejection(), 1, Integer::sum);
                continue;
            }
            CapitalConstructionPlanner.Preparation preparation =
                    new CapitalConstructionPlanner.Preparation(grade.plan().edits(), List.copyOf(clearances));
            Placement placement = new Placement(pose.x(), y, pose.z(), Rotation.values()[pose.turn()],
                    config.villages().settlement().airfieldTower(), template, preparation);
            // Building the piece also runs its bounds check; both the template box and the
            // preparation box must miss ordinary native structures.
            PoolElementStructurePiece nativePiece = placement.piece(context);
            ArrayList<BoundingBox> safety = new ArrayList<>();
            safety.add(nativePiece.getBoundingBox());
            safety.add(preparation.piece().getBoundingBox());
            if (!conflicts.checkBounds(safety).isEmpty()) {
                rejected.merge("airfield_intersects_ordinary_native_structure", 1, Integer::sum);
                continue;
            }
            return new Decision(placement, "accepted_prepared_starter_airfield", surveys, Map.copyOf(rejected));
        }
        // Reached when the candidates run out before a placement is accepted or the survey budget
        // is hit.
        return new Decision(null, "airfield_no_bounded_candidate", surveys, Map.copyOf(rejected));
    }

    /** Places the airfield on untouched terrain, checking a halo around each surface against native structures. */
    private static Decision naturalPlacement(Structure.GenerationContext context, GarsaVexConfig config,
                                             EarthGeoData data, CapitalConstructionPlanner terrain,
                                             VillageStructureConflicts.Checker conflicts, Pose pose, int y,
                                             Rect template, List<Rect> surfaces) {
        // An empty string means the surfaces passed certification.
        String rejection = NaturalAirfieldClearance.certify(context, config, data, terrain, surfaces, y);
        if (!rejection.isEmpty()) return new Decision(null, rejection);
        Placement placement = new Placement(pose.x(), y, pose.z(), Rotation.values()[pose.turn()],
                config.villages().settlement().airfieldTower(), template, null);
        // Checks the template piece plus, for each surface, its FLAT_MARGIN halo from 12 below to
        // 26 above the pavement; subtracting one turns Rect's exclusive east and south into
        // inclusive box maxima.
        ArrayList<BoundingBox> volumes = new ArrayList<>();
        volumes.add(placement.piece(context).getBoundingBox());
        for (Rect surface : surfaces) {
            Rect halo = surface.expand(NaturalAirfieldClearance.FLAT_MARGIN);
            volumes.add(new BoundingBox(halo.west(), y - 12, halo.north(), halo.east() - 1, y + 26,
                    halo.south() - 1));
        }
        if (!conflicts.checkBounds(volumes).isEmpty()) {
            return new Decision(null, "airfield_intersects_ordinary_native_structure");
        }
        return new Decision(placement, "accepted_natural_starter_airfield");
    }

    /**
     * Builds up to 72 poses: for each side of the city, two turns that lay the runway's long axis
     * parallel to that side, times three offsets per axis. Offsets place the local anchor (9, 83)
     * relative to the city centre and are bounded so the whole envelope stays inside the start
     * chunk's reference window.
     */
    static List<Pose> candidates(Rect city, ChunkPos start) {
        int centerX = Math.floorDiv(city.west() + city.east() - 1, 2);
        int centerZ = Math.floorDiv(city.north() + city.south() - 1, 2);
        Rect window = CapitalConstructionPlanner.referenceWindow(start);
        Rect envelope = TEMPLATE;
        for (Rect approach : APPROACHES) envelope = union(envelope, approach);
        // envelope is the local union of the template, both approaches and all feathered cores,
        // covering everything a pose may touch.
        for (Rect core : CORES) envelope = union(envelope, core.expand(CapitalSiteGrading.AIRFIELD.feather()));
        LinkedHashSet<Pose> candidates = new LinkedHashSet<>(72);
        for (int[] side : new int[][] {{0, -1}, {-1, 0}, {1, 0}, {0, 1}}) {
            int dx = side[0];
            int dz = side[1];
            for (int turn : dx == 0 ? new int[] {1, 3} : new int[] {0, 2}) {
                int anchorX = rotateX(9, 83, turn);
                int anchorZ = rotateZ(9, 83, turn);
                Rect local = new Pose(0, 0, turn, 0).rotate(envelope);
                // Solving pose.x + local.west >= window.west and pose.x + local.east <=
                // window.east, with pose.x = centerX + offsetX - anchorX, gives these offset
                // bounds; z works the same way.
                int west = window.west() - local.west() + anchorX - centerX;
                int east = window.east() - local.east() + anchorX - centerX;
                int north = window.north() - local.north() + anchorZ - centerZ;
                int south = window.south() - local.south() + anchorZ - centerZ;
                // Along the side the offset stays within 28 blocks of the centre, preferring block
                // 7 of the start chunk; outward it lies 64 to 96 blocks away, preferring 80.
                int[] x = dx == 0 ? samples(west, east, -28, 28, start.getMinBlockX() + 7 - centerX)
                        : samples(west, east, dx < 0 ? -96 : 64, dx < 0 ? -64 : 96, dx * 80);
                int[] z = dz == 0 ? samples(north, south, -28, 28, start.getMinBlockZ() + 7 - centerZ)
                        : samples(north, south, dz < 0 ? -96 : 64, dz < 0 ? -64 : 96, dz * 80);
                for (int offsetX : x) {
                    for (int offsetZ : z) {
                        // The set drops repeated poses that arise when samples returns the same
                        // value twice.
                        candidates.add(new Pose(centerX + offsetX - anchorX, centerZ + offsetZ - anchorZ,
                                turn, offsetX * offsetX + offsetZ * offsetZ));
                    }
                }
            }
        }
        // Nearest offsets first, with turn, x and z giving equal distances a fixed order.
        return candidates.stream()
                .sorted(Comparator.comparingInt(Pose::distanceSquared)
                        .thenComparingInt(Pose::turn)
                        .thenComparingInt(Pose::x)
                        .thenComparingInt(Pose::z))
                .toList();
    }

    /**
     * For example lower -100, upper -70, range -96 to -64 and preferred -80 give {-96, -80, -70};
     * the result is empty when the two ranges do not overlap and repeats a value when preferred
     * falls on a bound.
     */
    private static int[] samples(int lower, int upper, int minimum, int maximum, int preferred) {
        int low = Math.max(lower, minimum);
        int high = Math.min(upper, maximum);
        return low > high ? new int[0] : new int[] {low, Math.clamp(preferred, low, high), high};
    }

    /**
     * Smallest rectangle covering both inputs.
     */
    private static Rect union(Rect left, Rect right) {
        return new Rect(Math.min(left.west(), right.west()), Math.min(left.north(), right.north()),
                Math.max(left.east(), right.east()), Math.max(left.south(), right.south()));
    }

    /**
     * Reserves a rectangle around every other active capital that maps inside the data; the
     * current capital is skipped by id.
     */
    private static List<Rect> peerReservations(GarsaVexConfig config, EarthGeoData data,
                                               CapitalLocation current, List<CapitalLocation> peers) {
        ArrayList<Rect> reservations = new ArrayList<>();
        for (CapitalLocation peer : peers) {
            if (!peer.active() || peer.id().equals(current.id())) continue;
            BlockCoordinate point = data.mapper().geoToBlock(peer.latitude(), peer.longitude());
            if (!data.contains(point.blockX(), point.blockZ())) continue;
            // Search radius in blocks. The east-west half-width is divided by cos(latitude),
            // floored at 0.12, so at latitude 60 a 1000-block radius gives dx 2000 + 172 and dz
            // 1000 + 172.
            double radius = config.villages().searchRadiusKm() * 1000.0 / config.scale();
            int dx = (int) Math.ceil(radius / Math.max(0.12, Math.cos(Math.toRadians(peer.latitude()))))
                    + PEER_RESERVATION_MARGIN;
            int dz = (int) Math.ceil(radius) + PEER_RESERVATION_MARGIN;
            // Adding one turns the inclusive far edge into Rect's exclusive bound.
            reservations.add(new Rect(point.blockX() - dx, point.blockZ() - dz,
                    point.blockX() + dx + 1, point.blockZ() + dz + 1));
        }
        return reservations;
    }

    /**
     * Coarse pavement height, or a non-empty rejection reason with height 0.
     */
    private record Pavement(int height, String rejection) {
        static Pavement reject(String reason) {
            return new Pavement(0, reason);
        }
    }

    /**
     * Natural example: core samples 64 and 65 with sea level 63 give minimum max(66, 65) = 66 and
     * maximum 64 + 1 = 65, so the candidate is rejected for height.
     */
    private static Pavement approximatePavement(Pose pose, List<Rect> approaches,
                                                CapitalConstructionPlanner terrain, int dryMinimum,
                                                boolean prepare) {
        // Seven samples along local column 9, including the anchor (9, 83).
        int center = terrain.top(pose.x(9, 83), pose.z(9, 83));
        Relief core = new Relief(center, center);
        for (int z : new int[] {5, 24, 54, 110, 142, 161}) {
            core = core.add(terrain.top(pose.x(9, z), pose.z(9, z)));
        }
        // Prepared sites may cut the highest sample down and fill up from the lowest by the
        // grading limits; natural sites must sit at or above the highest sample and at most one
        // above the lowest, allowing one block of core relief.
        int minimum = Math.max(dryMinimum, core.high() - (prepare ? CapitalSiteGrading.AIRFIELD.cut() : 0));
        int maximum = core.low() + (prepare ? CapitalSiteGrading.AIRFIELD.fill() : 1);
        if (minimum > maximum) return Pavement.reject("airfield_coarse_height_or_relief");
        for (Rect approach : approaches) {
            Relief measured = approximateApproach(approach, terrain);
            if (measured == null) return Pavement.reject("airfield_coarse_approach_water_or_boundary");
            minimum = Math.max(minimum, measured.high());
            // Each approach raises the floor to its highest sample and caps the pavement at 5
            // (prepared) or 1 (natural) above its lowest sample.
            maximum = Math.min(maximum, measured.low() + (prepare ? 5 : 1));
        }
        if (minimum > maximum) return Pavement.reject("airfield_coarse_approach_elevation_conflict");
        // Prepared sites aim for the middle of the core relief and natural sites for its highest
        // sample, clamped into the allowed range.
        int preferred = prepare ? Math.floorDiv(core.low() + core.high(), 2) : core.high();
        return new Pavement(Math.clamp(preferred, minimum, maximum), "");
    }

    /**
     * Every column must be stable ground between pavement - 5 and pavement inclusive; one failing
     * column rejects the strip.
     */
    private static boolean approachClear(Rect approach, int pavement, CapitalConstructionPlanner terrain) {
        for (int z = approach.north(); z < approach.south(); z++) {
            for (int x = approach.west(); x < approach.east(); x++) {
                int height = terrain.top(x, z);
                if (height > pavement || height < pavement - 5 || !terrain.stableGround(x, z, height)) return false;
            }
        }
        return true;
    }

    /**
     * Samples corners, edge midpoints and centre; returns null if any sample is not dry. The
     * extreme starting values let the first sample set both bounds.
     */
    private static Relief approximateApproach(Rect approach, CapitalConstructionPlanner terrain) {
        Relief relief = new Relief(Integer.MAX_VALUE, Integer.MIN_VALUE);
        // The shift binds after the arithmetic, so this is floor((west + east - 1) / 2), the
        // inclusive midpoint.
        for (int x : new int[] {approach.west(), approach.west() + approach.east() - 1 >> 1, approach.east() - 1}) {
            for (int z : new int[] {
                    approach.north(), approach.north() + approach.south() - 1 >> 1, approach.south() - 1}) {
                int height = terrain.top(x, z);
                if (!terrain.dry(x, z, height)) return null;
                relief = relief.add(height);
            }
        }
        return relief;
    }

    /**
     * Quarter turns in Rotation.values() order: 1 maps (x, z) to (-z, x), 2 to (-x, -z), and 3 to
     * (z, -x); any value other than 0, 1 or 2 takes the turn-3 case.
     */
    private static int rotateX(int x, int z, int turn) {
        return switch (turn) {
            case 0 -> x;
            case 1 -> -z;
            case 2 -> -x;
            default -> z;
        };
    }

    /**
     * Z half of the same rotation, which must stay in step with rotateX.
     */
    private static int rotateZ(int x, int z, int turn) {
        return switch (turn) {
            case 0 -> z;
            case 1 -> x;
            case 2 -> -z;
            default -> -x;
        };
    }
}
