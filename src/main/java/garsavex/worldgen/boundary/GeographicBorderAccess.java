package garsavex.worldgen.boundary;

import org.jetbrains.annotations.Nullable;

/** Geographic bounds carried by a world border. */
public interface GeographicBorderAccess {
  /**
   * Null means no Earth rectangle is attached, and EarthBoundaries.bounds returns it unchanged.
   */
  @Nullable GeographicBounds garsavex$getGeographicBounds();
  void garsavex$setGeographicBounds(@Nullable GeographicBounds bounds);
  /** The ordinary border bounds exactly as serialized or commanded. */
  GeographicBounds garsavex$getRawBounds();
  /** The raw limit tightened by this Overworld's Earth rectangle. */
  GeographicBounds garsavex$getEffectiveBounds();
}
