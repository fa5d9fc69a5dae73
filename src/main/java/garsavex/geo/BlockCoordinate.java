/*
 * Holds a fractional block position and floors each axis to a block index.
 */
package garsavex.geo;

public record BlockCoordinate(double x, double z) {
  public int blockX() {
    return (int) StrictMath.floor(x);
  }

  public int blockZ() {
    return (int) StrictMath.floor(z);
  }
}
