package garsavex.worldgen.boundary;

import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthBiomeSource;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.border.WorldBorder;

import org.jetbrains.annotations.Nullable;

/** Runtime owner for GarsaVex's geographic border and ocean containment. */
public final class EarthBoundaries {
  private EarthBoundaries() {}

  /**
   * Applies only to the saved Overworld of a supported world. A dataset that cannot be
   * loaded becomes a startup failure.
   */
  public static void load(ServerLevel world) {
    BiomeSource biomeSource = world.getChunkSource().getGenerator().getBiomeSource();
    // Bounds attach only for an Earth biome source in the Overworld whose survival version the
    // policy accepts; every other world keeps an unbounded border.
    if (!(biomeSource instanceof EarthBiomeSource earthBiomeSource)
        || !GeographicBorderPolicy.shouldAttach(world.dimension().equals(Level.OVERWORLD), true,
            earthBiomeSource.config().survivalVersion())) {
      return;
    }
    try {
      EarthGeoData data = EarthGeoData.require(earthBiomeSource.config());
      GeographicBounds bounds = GeographicBounds.fromData(data);
      // With wrap policy 1 the east-west limits come from the border's own absolute maximum size,
      // so only north and south stay geographic.
      if (earthBiomeSource.config().wrapPolicy() == 1) {
        // A wrapping world keeps the north-south limits but exposes the full
        // longitude span of the world border.
        double radius = world.getWorldBorder().getAbsoluteMaxSize();
        bounds = new GeographicBounds(-radius, radius, bounds.north(), bounds.south());
      }
      attach(world.getWorldBorder(), bounds);
    } catch (IllegalArgumentException exception) {
      // Dataset and bounds argument errors become a state error so the server refuses to start and
      // reports the dataset.
      throw new IllegalStateException("Cannot start bounded Earth Overworld with saved policy 2 and dataset "
          + earthBiomeSource.config().datasetId() + ": " + exception.getMessage(), exception);
    }
  }

  /** Checks the saved cylinder shape of the Overworld when it uses Earth generation. */
  public static void verify(MinecraftServer server) {
    ServerLevel overworld = server.overworld();
    if (overworld.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource source) {
      EarthCircumnavigation.verify(overworld, source);
    }
  }

  @Nullable public static GeographicBounds bounds(@Nullable ServerLevel world) {
    // A null world gives null, and so does a border with no Earth rectangle attached.
    return world == null ? null : access(world.getWorldBorder()).garsavex$getGeographicBounds();
  }

  public static void attach(WorldBorder border, @Nullable GeographicBounds bounds) {
    access(Objects.requireNonNull(border, "border")).garsavex$setGeographicBounds(bounds);
  }

  private static GeographicBorderAccess access(WorldBorder border) {
    // Every WorldBorder is expected to implement this interface through the mixin, so a failed
    // check means the mixin did not apply.
    if (border instanceof GeographicBorderAccess access) return access;
    throw new IllegalStateException("The required Earth geographic WorldBorder mixin is not active");
  }
}
