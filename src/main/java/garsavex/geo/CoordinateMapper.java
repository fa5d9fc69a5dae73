/*
 * Converts between block positions and latitude/longitude. By default it is an equirectangular
 * projection: an arc length of radius times angle equals blocks times scale, longitude grows with
 * x, and latitude falls as z grows. When a cylinder layout is attached, both directions are handed
 * to that layout instead.
 */
package garsavex.geo;

import garsavex.worldgen.boundary.EarthCylinderLayout;

public record CoordinateMapper(
    double scale,
    double originLatitude,
    double originLongitude,
    double radius,
    EarthCylinderLayout cylinder) {

  /**
   * Builds a plain projection with no cylinder layout.
   */
  public CoordinateMapper(double scale, double originLatitude, double originLongitude, double radius) {
    this(scale, originLatitude, originLongitude, radius, null);
  }

  public CoordinateMapper(double scale) {
    // Places the origin at latitude 0, longitude 0 and uses a radius of 6,371,000 metres.
    this(scale, 0.0, 0.0, 6_371_000.0);
  }

  /**
   * The cylinder may be null. The scale and radius must be finite and positive, and the origin
   * must be finite.
   */
  public CoordinateMapper {
    if (!Double.isFinite(scale)
        || scale <= 0
        || !Double.isFinite(radius)
        || radius <= 0
        || !Double.isFinite(originLatitude)
        || !Double.isFinite(originLongitude)) {
      throw new IllegalArgumentException("Invalid coordinate projection");
    }
  }

  /**
   * Keeps the projection parameters so the layout can be built from them, but routes all
   * conversions through the layout.
   */
  CoordinateMapper wrapped(EarthCylinderLayout layout) {
    return new CoordinateMapper(scale, originLatitude, originLongitude, radius, layout);
  }

  public GeoCoordinate blockToGeo(double blockX, double blockZ) {
    finite(blockX, blockZ);
    if (cylinder != null) {
      return cylinder.blockToGeo(blockX, blockZ);
    }
    // Example with scale 1, radius 6,371,000 and origin 0,0: blockX 111,195 gives 111195/6371000 ≈
    // 0.017453 rad ≈ 1.0° longitude, and blockZ 111,195 gives about −1.0° latitude.
    return new GeoCoordinate(
        originLatitude - StrictMath.toDegrees(blockZ * scale / radius),
        originLongitude + StrictMath.toDegrees(blockX * scale / radius));
  }

  public GeoCoordinate blockCenterToGeo(int blockX, int blockZ) {
    // Offsets by half a block so the point is the middle of the cell, not its corner.
    return blockToGeo(blockX + 0.5, blockZ + 0.5);
  }

  public BlockCoordinate geoToBlock(double latitude, double longitude) {
    finite(latitude, longitude);
    if (cylinder != null) {
      return cylinder.geoToBlock(latitude, longitude);
    }
    // The range check applies only without a cylinder; with one, the layout alone judges the
    // input.
    if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
      throw new IllegalArgumentException("Latitude/longitude outside geographic range");
    }
    // Exact inverse of blockToGeo: the angle offset from the origin, times the radius, divided by
    // metres per block, with z negated.
    double x = radius * StrictMath.toRadians(longitude - originLongitude) / scale;
    double z = -radius * StrictMath.toRadians(latitude - originLatitude) / scale;
    return new BlockCoordinate(x, z);
  }

  private static void finite(double first, double second) {
    if (!Double.isFinite(first) || !Double.isFinite(second)) {
      throw new IllegalArgumentException("Non-finite coordinate");
    }
  }
}
