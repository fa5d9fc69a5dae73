package garsavex.worldgen.boundary;

import garsavex.geo.BlockCoordinate;
import garsavex.geo.CoordinateMapper;
import garsavex.geo.GeoCoordinate;

import java.util.Objects;

/**
 * The straight-Mercator shape used by the optional Vanilla Earth
 * circumnavigation cylinder. The centered source coordinate is widened near the
 * antimeridian by a smooth easing so the half-width aligns to whole chunks and Nether
 * cells, then folded into a finite range.
 */
public final class EarthCylinderLayout {
  private static final int CHUNK_WIDTH = 16;
  private static final int NETHER_RATIO = 8;
  /**
   * Aligning to 128 blocks keeps maxBlockX a whole number of chunks and keeps the Nether chunk
   * bound, maxChunkX / 8, exact.
   */
  private static final int HALF_WIDTH_ALIGNMENT = CHUNK_WIDTH * NETHER_RATIO;
  private static final int MIN_SEAM_STRIP = 256;
  private static final int WORLD_LIMIT = 29_999_984;

  private final CoordinateMapper mapper;
  private final double nominalMaxX;
  private final int maxBlockX;
  private final double padding;
  private final double seamStrip;
  private final double seamStartX;

  private EarthCylinderLayout(CoordinateMapper mapper) {
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    if (mapper.originLatitude() != 0.0 || mapper.originLongitude() != 0.0) {
      throw new IllegalArgumentException("An Earth cylinder requires a centered global coordinate mapper");
    }
    // The natural half-width is the block x of the antimeridian on the equator.
    double naturalHalfWidth = mapper.geoToBlock(0.0, 180.0).x();
    // Example: a natural half-width of 20037.5 gives ceil(156.54) * 128 = 20096, so padding is
    // 58.5, the strip is max(256, 234) = 256, and the seam starts at 19781.5.
    double alignedHalfWidth = Math.ceil(naturalHalfWidth / HALF_WIDTH_ALIGNMENT)
        * HALF_WIDTH_ALIGNMENT;
    // The check is negated so that NaN is also rejected.
    if (!(alignedHalfWidth > 0.0 && alignedHalfWidth <= WORLD_LIMIT)) {
      throw new IllegalArgumentException("Aligned Earth cylinder exceeds native world coordinates");
    }
    nominalMaxX = naturalHalfWidth;
    maxBlockX = (int) alignedHalfWidth;
    padding = maxBlockX - naturalHalfWidth;
    // The transition strip is at least four times the added padding.
    seamStrip = Math.max(MIN_SEAM_STRIP, 4.0 * padding);
    seamStartX = naturalHalfWidth - seamStrip;
    if (!(seamStartX > 0.0)) {
      throw new IllegalArgumentException("Earth cylinder is too narrow for its antimeridian transition");
    }
  }

  public static EarthCylinderLayout forScale(double scale) {
    return fromMapper(new CoordinateMapper(scale));
  }

  /** Returns the mapper's already-created shape rather than rebuilding independently. */
  public static EarthCylinderLayout fromMapper(CoordinateMapper mapper) {
    // A mapper that already holds a layout returns that instance, so both callers share one shape.
    return mapper.cylinder() != null ? mapper.cylinder() : new EarthCylinderLayout(mapper);
  }

  public int minBlockX() { return -maxBlockX; }
  public int maxBlockX() { return maxBlockX; }
  public int widthBlocks() { return maxBlockX * 2; }
  public int minChunkX() { return -maxChunkX(); }
  /**
   * Dividing by 16 is exact because of the alignment: 20096 gives 1256 chunks, and 157 Nether
   * chunks.
   */
  public int maxChunkX() { return maxBlockX / CHUNK_WIDTH; }
  public int widthChunks() { return maxChunkX() * 2; }
  public int netherMinChunkX() { return -netherMaxChunkX(); }
  public int netherMaxChunkX() { return maxChunkX() / NETHER_RATIO; }

  public double nominalMaxX() { return nominalMaxX; }
  public double seamStartX() { return seamStartX; }

  /** Folds a coordinate into the half-open range [minBlockX, maxBlockX). */
  public double foldX(double x) {
    if (!Double.isFinite(x)) throw new IllegalArgumentException("Non-finite Earth cylinder coordinate");
    if (x >= minBlockX() && x < maxBlockX()) return x;
    // The % operator keeps the sign of x. With a width of 40192, 50000 becomes 9808, and 30000
    // stays 30000 before shifting to -10192.
    double wrapped = x % widthBlocks();
    if (wrapped >= maxBlockX()) return wrapped - widthBlocks();
    if (wrapped < minBlockX()) return wrapped + widthBlocks();
    return wrapped;
  }

  public int foldBlockX(int x) {
    // The long subtraction keeps x near Integer.MIN_VALUE from overflowing, and floorMod never
    // returns a negative value here.
    return x >= minBlockX() && x < maxBlockX()
        ? x : Math.floorMod((long) x - minBlockX(), widthBlocks()) + minBlockX();
  }

  public int foldChunkX(int x) {
    return x >= minChunkX() && x < maxChunkX()
        ? x : Math.floorMod((long) x - minChunkX(), widthChunks()) + minChunkX();
  }

  /** Monotonically maps nominal antimeridian coordinates onto their shared shortest side. */
  public double projectX(double nominalX) {
    double magnitude = Math.abs(nominalX);
    if (!(magnitude <= nominalMaxX)) {
      throw new IllegalArgumentException("Coordinate is outside the global longitude range");
    }
    // Inside the seam start the projection is the identity. A padding of 0 means the natural width
    // was already aligned.
    if (magnitude <= seamStartX || padding == 0.0) return nominalX;
    // The exact antimeridian lands on ±maxBlockX, and foldX then maps both signs onto -maxBlockX.
    if (magnitude == nominalMaxX) return Math.copySign((double) maxBlockX, nominalX);
    double progress = (magnitude - seamStartX) / seamStrip;
    // smoothStep rises from 0 to 1 with zero slope at both ends, so the curve joins the identity
    // smoothly, stays monotonic, and adds exactly the padding at the edge.
    return Math.copySign(magnitude + padding * smoothStep(progress), nominalX);
  }

  /** Inverse of {@link #projectX(double)} after folding either block-boundary copy. */
  public double unprojectX(double worldX) {
    // Folding turns +maxBlockX into -maxBlockX, so the endpoint check below only ever meets the
    // negative edge.
    double canonical = foldX(worldX);
    double magnitude = Math.abs(canonical);
    if (magnitude <= seamStartX || padding == 0.0) return canonical;
    if (magnitude == maxBlockX) return Math.copySign(nominalMaxX, canonical);
    double target = magnitude - seamStartX;
    // The true root lies between its linear lower bound and this linear upper bound, so
    // every Newton correction can be clamped to a bracket without ever obtaining a NaN.
    double progress = target / (seamStrip + padding);
    double low = 0.0;
    double high = 1.0;
    for (int iteration = 0; iteration < 48; iteration++) {
      double error = seamStrip * progress
          + padding * smoothStep(progress) - target;
      if (Math.abs(error) <= 1.0e-10) break;
      if (error < 0.0) low = progress;
      else high = progress;
      double derivative = seamStrip;
      // The derivative of smoothStep is 30 t^2 (1 - t)^2.
      derivative += padding * 30.0
          * square(progress) * square(1.0 - progress);
      double next = progress - error / derivative;
      // A Newton step that leaves the bracket is replaced by bisection, so the loop converges
      // within 48 iterations even without meeting the tolerance.
      progress = next > low && next < high ? next : 0.5 * (low + high);
    }
    return Math.copySign(seamStartX + progress * seamStrip, canonical);
  }

  /** Projects a nominal metric location and then folds it with the dimension bounds. */
  public BlockCoordinate geoToBlock(double latitude, double longitude) {
    BlockCoordinate nominal = mapper.geoToBlock(latitude, longitude);
    // Longitude +180 projects to +maxBlockX and folds to -maxBlockX, the same column as -180.
    return new BlockCoordinate(foldX(projectX(nominal.x())), nominal.z());
  }

  /** Accepts either equivalent side of either folded antimeridian copy. */
  public GeoCoordinate blockToGeo(double x, double z) {
    double nominal = unprojectX(x);
    GeoCoordinate geographic = mapper.blockToGeo(nominal, z);
    // Preserve the wrapped -180° constructor domain without inventing a +180° side.
    return nominal == -nominalMaxX
        ? new GeoCoordinate(geographic.latitude(), -180.0)
        : geographic;
  }

  public GeoCoordinate blockCenterToGeo(int x, int z) {
    // Block coordinates are resolved at the centre of the block.
    return blockToGeo(x + 0.5, z + 0.5);
  }

  private static double smoothStep(double t) {
    return t * t * t * (t * (6.0 * t - 15.0) + 10.0);
  }

  private static double square(double value) {
    return value * value;
  }
}
