/*
 * Stateless coordinate helpers that wrap longitude, clamp latitude, and compute smoothstep weights
 * from the distance to a rectangle's edges in units of fadeDegrees, or from an ellipse centred at
 * longitude -157.3, latitude 20.4.
 */
package garsavex.geo;

import garsavex.util.MathUtils;

/**
 * Shared geographic helpers that keep independently sampled detail continuous at dataset edges.
 */
public final class GeographicBlending {
    private GeographicBlending() {}

    public static double inside(double latitude, double longitude, double minLongitude, double minLatitude,
                                double maxLongitude, double maxLatitude, double fadeDegrees) {
        return MathUtils.smoothstep(Math.min(Math.min(longitude - minLongitude, maxLongitude - longitude),
            Math.min(latitude - minLatitude, maxLatitude - latitude)) / fadeDegrees);
    }

    public static double longitude(double longitude) {
        // Wraps into [-180, 180): 190 gives 190 - 360 * floor(370/360) = -170.
        return longitude - 360.0D * StrictMath.floor((longitude + 180.0D) / 360.0D);
    }

    public static double latitude(double latitude) {
        return MathUtils.clamp(latitude, -90.0D, 90.0D);
    }

    public static double hawaii(double latitude, double longitude) {
        double x = (longitude + 157.3D) / 4.5D, z = (latitude - 20.4D) / 3.1D;
        return MathUtils.smoothstep((1.0D - x * x - z * z) / 0.5D);
    }
}
