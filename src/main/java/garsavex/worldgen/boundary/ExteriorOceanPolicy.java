package garsavex.worldgen.boundary;

/** The shoreline policy that keeps exterior columns as open ocean. */
public record ExteriorOceanPolicy(GeographicBounds bounds, int seaLevel, boolean wrapsX) {
  public ExteriorOceanPolicy(GeographicBounds bounds, int seaLevel) {
    this(bounds, seaLevel, false);
  }

  public ExteriorOceanPolicy {
    // Sea level must lie between -32 and 256 inclusive.
    if (bounds == null || seaLevel < -32 || seaLevel > 256) {
      throw new IllegalArgumentException("Invalid exterior ocean policy");
    }
  }

  public boolean exterior(int x, int z) {
    // Columns represent their cell center; the outer edge remains a land boundary while
    // every center just beyond it is exterior water.
    return wrapsX
        ? z + 0.5D < bounds.north() || z + 0.5D >= bounds.south()
        : !bounds.containsPoint(x + 0.5D, z + 0.5D);
  }

  /** Exterior columns keep source water at sea level minus one and only air above it. */
  public boolean permits(int x, int y, int z, boolean generatedPassable, boolean sourceWater) {
    // Below sea level minus one everything is permitted. That single layer must be source water,
    // and higher blocks must be passable.
    if (y < seaLevel - 1 || !exterior(x, z)) return true;
    return y == seaLevel - 1 ? sourceWater : generatedPassable;
  }
}
