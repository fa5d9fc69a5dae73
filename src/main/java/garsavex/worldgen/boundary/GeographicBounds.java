/*
 * An immutable rectangle in native block coordinates that always holds west < east and north <
 * south, used for the attached and effective border areas. fromMetadata maps the poles and
 * antimeridians through the dataset's mapper, checks that the metadata domain covers them, and
 * rounds the faces inward to integers. fromData then narrows X to the cylinder layout when one
 * exists. containsPoint treats the east and south faces as exclusive, and containsBox treats all
 * faces as inclusive. intersection and inset return empty instead of throwing when nothing
 * remains.
 */
package garsavex.worldgen.boundary;

import garsavex.geo.BlockCoordinate;
import garsavex.geo.CoordinateMapper;
import garsavex.geo.EarthGeoData;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.phys.AABB;

/** Exact ordered axis bounds in native block coordinates. */
public record GeographicBounds(double west, double east, double north, double south) {
    public GeographicBounds {
        // For example, (5, 5, 0, 1) throws because west is not less than east.
        if (!Double.isFinite(west) || !Double.isFinite(east) || !Double.isFinite(north)
            || !Double.isFinite(south) || !(west < east) || !(north < south)) {
            throw new IllegalArgumentException("Bounds must be finite, ordered and nonempty");
        }
    }

    /** Derives the native Earth rectangle from the dataset, narrowed in X to the cylinder layout if present. */
    public static GeographicBounds fromData(EarthGeoData data) {
        Objects.requireNonNull(data, "data");
        GeographicBounds global = fromMetadata(data.metadata(), data.sourceMapper());
        EarthCylinderLayout cylinder = data.cylinder();
        if (cylinder == null) {
            return global;
        }
        // The cylinder's X faces are used as given, with only the constructor's ordering check;
        // north and south come from the global rectangle.
        return new GeographicBounds(cylinder.minBlockX(), cylinder.maxBlockX(), global.north(), global.south());
    }

    static GeographicBounds fromMetadata(EarthGeoData.Metadata metadata, CoordinateMapper source) {
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(source, "mapper");
        // The dataset is accepted only as format 2 equirectangular with origin exactly 0, 0, and
        // the mapper's origin, scale and radius must equal the metadata values exactly as doubles.
        if (metadata.format_version() != 2
            || !"equirectangular".equals(metadata.projection())
            || metadata.origin_latitude() != 0.0
            || metadata.origin_longitude() != 0.0
            || source.originLatitude() != metadata.origin_latitude()
            || source.originLongitude() != metadata.origin_longitude()
            || source.scale() != metadata.scale_meters_per_block()
            || source.radius() != metadata.earth_radius_meters()) {
            throw unsupported("the dataset is not compatible global format-2 metadata");
        }

        // Latitude 90 and longitude -180 give the north-west corner; requiring north < south means
        // Z grows southward.
        BlockCoordinate northWest = source.geoToBlock(90.0, -180.0);
        BlockCoordinate southEast = source.geoToBlock(-90.0, 180.0);
        double west = northWest.x();
        double east = southEast.x();
        double north = northWest.z();
        double south = southEast.z();
        if (!Double.isFinite(west) || !Double.isFinite(east) || !Double.isFinite(north)
            || !Double.isFinite(south) || !(west < east) || !(north < south)) {
            throw unsupported("the mapper has invalid continuous global extrema");
        }
        // The metadata domain, with its exclusive upper ends, must cover the mapped extents on
        // every side.
        if (metadata.min_x() > west
            || metadata.max_x_exclusive() < east
            || metadata.min_z() > north
            || metadata.max_z_exclusive() < south) {
            throw unsupported("the metadata domain does not cover the complete globe");
        }

        // Ceiling west and north and flooring east and south round the faces inward, so they are
        // integral and lie inside both the mapped extents and the metadata domain; for example,
        // -12.5 to 12.5 becomes -12 to 12.
        double attachedWest = StrictMath.ceil(Math.max(west, metadata.min_x()));
        double attachedEast = StrictMath.floor(Math.min(east, metadata.max_x_exclusive()));
        double attachedNorth = StrictMath.ceil(Math.max(north, metadata.min_z()));
        double attachedSouth = StrictMath.floor(Math.min(south, metadata.max_z_exclusive()));
        double limit = 2.9999984E07;
        if (attachedWest < -limit || attachedEast > limit
            || attachedNorth < -limit || attachedSouth > limit
            || !(attachedWest < attachedEast) || !(attachedNorth < attachedSouth)) {
            throw unsupported("the inward global rectangle is empty or exceeds native world coordinates");
        }
        return new GeographicBounds(attachedWest, attachedEast, attachedNorth, attachedSouth);
    }

    private static IllegalArgumentException unsupported(String reason) {
        return new IllegalArgumentException(
            "Bounded Earth policy 2 requires a supported global format-2 dataset: " + reason
                + ". Retain the saved legacy policy for a regional world; do not migrate its terrain.");
    }

    public boolean containsPoint(double x, double z) {
        // This test is half-open: x equal to west is inside and x equal to east is outside, and
        // non-finite coordinates are always outside.
        return Double.isFinite(x) && Double.isFinite(z)
            && x >= west && x < east && z >= north && z < south;
    }

    /** Inclusive of the four edges. */
    public boolean containsBox(AABB box) {
        // A null, non-finite or zero-thickness box returns false; Y is checked only for order, not
        // against any range.
        return box != null
            && Double.isFinite(box.minX) && Double.isFinite(box.maxX)
            && Double.isFinite(box.minY) && Double.isFinite(box.maxY)
            && Double.isFinite(box.minZ) && Double.isFinite(box.maxZ)
            && box.minX < box.maxX && box.minY < box.maxY && box.minZ < box.maxZ
            && box.minX >= west && box.maxX <= east
            && box.minZ >= north && box.maxZ <= south;
    }

    public Optional<GeographicBounds> intersection(GeographicBounds other) {
        Objects.requireNonNull(other, "other");
        double resultWest = Math.max(west, other.west);
        double resultEast = Math.min(east, other.east);
        double resultNorth = Math.max(north, other.north);
        double resultSouth = Math.min(south, other.south);
        // Rectangles that only touch, where east equals the other's west, produce empty.
        if (!(resultWest < resultEast) || !(resultNorth < resultSouth)) {
            return Optional.empty();
        }
        return Optional.of(new GeographicBounds(resultWest, resultEast, resultNorth, resultSouth));
    }

    /** Shrinks every face inward by the given amount; empty when nothing remains. */
    public Optional<GeographicBounds> inset(double blocks) {
        // A negative or NaN inset throws, but one that is too large returns empty; for example,
        // west 0, east 10 inset by 5 leaves 5 to 5, which is empty.
        if (!Double.isFinite(blocks) || blocks < 0.0) {
            throw new IllegalArgumentException("Inset must be finite and nonnegative");
        }
        double resultWest = west + blocks;
        double resultEast = east - blocks;
        double resultNorth = north + blocks;
        double resultSouth = south - blocks;
        // The finiteness checks also catch a face sum that overflows to infinity.
        if (!Double.isFinite(resultWest) || !Double.isFinite(resultEast)
            || !Double.isFinite(resultNorth) || !Double.isFinite(resultSouth)
            || !(resultWest < resultEast) || !(resultNorth < resultSouth)) {
            return Optional.empty();
        }
        return Optional.of(new GeographicBounds(resultWest, resultEast, resultNorth, resultSouth));
    }

    /** True when the rectangle contains at least one complete integer Minecraft cell. */
    public boolean containsWholeBlockCell() {
        // For example, west 0.5 and east 1.5 span a full block of width, yet ceil gives 1 and
        // floor gives 1, so no whole cell fits and the result is false.
        return StrictMath.ceil(west) < StrictMath.floor(east) && StrictMath.ceil(north) < StrictMath.floor(south);
    }
}
