/*
 * Static checks and geometry that keep a bounded Earth world's border inside an attached rectangle
 * of native block coordinates, holding no state. rawBounds builds a proposed square clamped to a
 * maximum radius, and requireUsable intersects that square with the attached rectangle.
 * validateSizePath applies the same check to both ends of a size change. clampBlock, outsideShape
 * and clampPolarBody then confine block positions, collision and body movement to an effective
 * rectangle. Invalid input throws BoundaryViolationException.
 */
package garsavex.worldgen.boundary;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Pure and stateless bounded Earth border policy helpers. */
public final class GeographicBorderPolicy {
    private GeographicBorderPolicy() {
    }

    /**
     * Bounded Earth binding applies only to the actual overworld with an Earth biome source and saved
     * survival version 2.
     */
    public static boolean shouldAttach(boolean actualOverworld,
                                       boolean earthBiomeSource,
                                       int savedSurvivalVersion) {
        // All three conditions must hold; for example, an actual overworld with an Earth source
        // but saved version 1 returns false.
        return actualOverworld && earthBiomeSource && savedSurvivalVersion == 2;
    }

    /** Builds the square around the center, clamped to the maximum radius. */
    public static GeographicBounds rawBounds(double centerX,
                                             double centerZ,
                                             double diameterBlocks,
                                             int maxRadius) {
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ)
            || !Double.isFinite(diameterBlocks) || diameterBlocks <= 0.0 || maxRadius <= 0) {
            throw new BoundaryViolationException("the proposed center, size or maximum radius is invalid");
        }
        // Example: center 0, diameter 100, maxRadius 30 gives radius 50, so west -50 clamps to -30
        // and east 50 clamps to 30.
        double radius = diameterBlocks / 2.0;
        double west = clamp(centerX - radius, -maxRadius, maxRadius);
        double east = clamp(centerX + radius, -maxRadius, maxRadius);
        double north = clamp(centerZ - radius, -maxRadius, maxRadius);
        double south = clamp(centerZ + radius, -maxRadius, maxRadius);
        // Clamping can collapse the square; for example, center 100, diameter 10, maxRadius 50
        // puts both west and east at 50, so it throws.
        if (!(west < east) || !(north < south)) {
            throw new BoundaryViolationException("the raw native square is empty after its maximum-radius clamp");
        }
        return new GeographicBounds(west, east, north, south);
    }

    /**
     * Returns the exact nonempty intersection of the attached rectangle and the proposed square.
     */
    public static GeographicBounds requireUsable(GeographicBounds attached,
                                                 double centerX,
                                                 double centerZ,
                                                 double diameterBlocks,
                                                 int maxRadius) {
        GeographicBounds raw = rawBounds(centerX, centerZ, diameterBlocks, maxRadius);
        // The raw square is validated before attached is null-checked, so a bad size or center is
        // reported first.
        return Objects.requireNonNull(attached, "geographic").intersection(raw)
            .orElseThrow(() -> new BoundaryViolationException(
                "the proposed square does not intersect the Earth rectangle"));
    }

    public static void validateAttachment(GeographicBounds attached) {
        Objects.requireNonNull(attached, "geographic");
        // Each face must equal its own rint, so it is a whole number, and must lie within
        // ±2.9999984E07, the same limit fromMetadata applies; a face of 10.5 fails.
        if (attached.west() != StrictMath.rint(attached.west())
            || attached.east() != StrictMath.rint(attached.east())
            || attached.north() != StrictMath.rint(attached.north())
            || attached.south() != StrictMath.rint(attached.south())
            || attached.west() < -2.9999984E07
            || attached.east() > 2.9999984E07
            || attached.north() < -2.9999984E07
            || attached.south() > 2.9999984E07) {
            throw new BoundaryViolationException(
                "the geographic attachment must have integral native-coordinate faces");
        }
    }

    public static void validateSizePath(GeographicBounds attached,
                                        double centerX,
                                        double centerZ,
                                        double fromDiameterBlocks,
                                        double toDiameterBlocks,
                                        long durationMillis,
                                        int maxRadius) {
        // A negative duration always fails, and zero is accepted only when the diameter does not
        // change; for example, 100 to 200 over 0 ms throws.
        if (durationMillis < 0L || (fromDiameterBlocks != toDiameterBlocks && durationMillis == 0L)) {
            throw new BoundaryViolationException(
                "a changing border requires a positive interpolation duration");
        }
        // The starting square and the final square must each intersect the attached rectangle.
        requireUsable(attached, centerX, centerZ, fromDiameterBlocks, maxRadius);
        requireUsable(attached, centerX, centerZ, toDiameterBlocks, maxRadius);
    }

    /**
     * Clamps a requested position into the effective rectangle, then into the attached rectangle,
     * and returns the containing block position.
     */
    public static BlockPos clampBlock(GeographicBounds attached,
                                      GeographicBounds effective,
                                      double x,
                                      double y,
                                      double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new BoundaryViolationException("a clamp position must be finite");
        }
        validateAttachment(attached);
        // The exclusive east and south faces are reduced by 1.0 so the block stays inside; with
        // effective east 100.5, x clamps to 99.5 and lands in block 99.
        BlockPos nativeResult = BlockPos.containing(
            clamp(x, effective.west(), effective.east() - 1.0),
            y,
            clamp(z, effective.north(), effective.south() - 1.0));
        // The second clamp uses the attached rectangle's integral faces, so the result stays
        // inside it even where the effective rectangle reaches past it; Y passes through
        // unchanged.
        return BlockPos.containing(
            clamp(nativeResult.getX(), attached.west(), attached.east() - 1.0),
            nativeResult.getY(),
            clamp(nativeResult.getZ(), attached.north(), attached.south() - 1.0));
    }

    /**
     * Returns everything outside the block-aligned effective rectangle, over the full Y range.
     */
    public static VoxelShape outsideShape(GeographicBounds effective) {
        // Flooring west and north and ceiling east and south widen fractional faces outward to
        // block edges, so a west face at 10.5 becomes 10 and any partial edge block counts as
        // inside.
        VoxelShape inside = Shapes.box(
            StrictMath.floor(effective.west()),
            Double.NEGATIVE_INFINITY,
            StrictMath.floor(effective.north()),
            StrictMath.ceil(effective.east()),
            Double.POSITIVE_INFINITY,
            StrictMath.ceil(effective.south()));
        // ONLY_FIRST subtracts the inside box from the infinite shape, leaving its complement.
        return Shapes.join(Shapes.INFINITY, inside, BooleanOp.ONLY_FIRST);
    }

    /**
     * Clamps the requested Z so the body stays between the North and South faces; keeps the current Z
     * when the body cannot fit between them.
     */
    public static double clampPolarBody(GeographicBounds effective,
                                        AABB currentBody,
                                        double currentZ,
                                        double requestedZ) {
        // Adding the distance from the body's north face to its Z gives the lowest Z at which the
        // body still touches the north face; example: north 0, south 10, body Z 4.7 to 5.3,
        // currentZ 5 gives 0.3 to 9.7, so a requested 12 becomes 9.7.
        double minCommittedBodyZ = effective.north() + (currentZ - currentBody.minZ);
        double maxCommittedBodyZ = effective.south() - (currentBody.maxZ - currentZ);
        // When the body is deeper than the gap, the minimum exceeds the maximum and Z is left at
        // currentZ instead of being pushed against either face.
        return minCommittedBodyZ <= maxCommittedBodyZ
            ? clamp(requestedZ, minCommittedBodyZ, maxCommittedBodyZ)
            : currentZ;
    }

    private static double clamp(double value, double min, double max) {
        // The lower bound is tested first, then Math.min caps the value at max.
        return value < min ? min : Math.min(value, max);
    }

    /** Cached outside shape for a bounds rectangle. */
    public record CollisionCache(GeographicBounds bounds, VoxelShape shape) {
    }
}
