/*
 * Supplies border edges and distances for drawing the world border. When the border carries
 * geographic bounds, each query answers from their raw rectangle; otherwise it falls back to the
 * native WorldBorder getters.
 */
package garsavex.client;

import garsavex.worldgen.boundary.GeographicBorderAccess;
import garsavex.worldgen.boundary.GeographicBounds;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;

import org.jetbrains.annotations.Nullable;

public final class EarthBoundaryVisuals {
	private EarthBoundaryVisuals() {
	}

	/**
	 * Only borders implementing GeographicBorderAccess can carry bounds. rawForAttachment gives
	 * null when no geographic bounds are attached, and throws if they are attached but the raw
	 * bounds are missing.
	 */
	private static @Nullable GeographicBounds raw(WorldBorder border) {
		return border instanceof GeographicBorderAccess access
			? EarthBoundaryVisualGeometry.rawForAttachment(access.garsavex$getGeographicBounds(), access::garsavex$getRawBounds)
			: null;
	}

	public static double west(WorldBorder border) {
		GeographicBounds raw = raw(border);
		return raw == null ? border.getMinX() : raw.west();
	}

	public static double east(WorldBorder border) {
		GeographicBounds raw = raw(border);
		return raw == null ? border.getMaxX() : raw.east();
	}

	public static double north(WorldBorder border) {
		GeographicBounds raw = raw(border);
		return raw == null ? border.getMinZ() : raw.north();
	}

	public static double south(WorldBorder border) {
		GeographicBounds raw = raw(border);
		return raw == null ? border.getMaxZ() : raw.south();
	}

	/**
	 * With raw bounds the result is the distance to the nearest of the four edges, positive inside
	 * and negative outside. For west 0, east 100, north 0, south 100, the point x 10, z 50 gives
	 * 10, and x -5 gives -5.
	 */
	public static double distance(WorldBorder border, double x, double z) {
		GeographicBounds raw = raw(border);
		return raw == null ? border.getDistanceToBorder(x, z) : EarthBoundaryVisualGeometry.signedDistance(raw, x, z);
	}

	public static double distance(WorldBorder border, Entity entity) {
		GeographicBounds raw = raw(border);
		return raw == null ? border.getDistanceToBorder(entity)
			: EarthBoundaryVisualGeometry.signedDistance(raw, entity.getX(), entity.getZ());
	}
}
