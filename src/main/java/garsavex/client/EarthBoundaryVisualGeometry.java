package garsavex.client;

import garsavex.worldgen.boundary.GeographicBounds;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class EarthBoundaryVisualGeometry {
	private EarthBoundaryVisualGeometry() {
	}

	/**
	 * Returns null for borders without geographic bounds; otherwise the native raw
	 * bounds, which must be present.
	 */
	@Nullable
	public static GeographicBounds rawForAttachment(@Nullable GeographicBounds geographic, Supplier<GeographicBounds> nativeRaw) {
		// Throws NullPointerException when geographic bounds exist but no native raw bounds do.
		return geographic == null ? null : Objects.requireNonNull(nativeRaw.get(), "Native raw visual bounds");
	}

	/**
	 * Positive means inside the rectangle measured from the four infinite edges;
	 * negative means the rectangle has been crossed.
	 */
	public static double signedDistance(GeographicBounds raw, double x, double z) {
		// With north -100, south 100 and z 90, the south margin is 10; at z 110 it is -10, so the
		// result turns negative.
		double north = z - raw.north();
		double south = raw.south() - z;
		double west = x - raw.west();
		double east = raw.east() - x;
		return Math.min(Math.min(west, east), Math.min(north, south));
	}
}
