/*
 * Stateless static numeric helpers.
 */
package garsavex.util;

/**
 * Small numeric helpers shared by the terrain, climate and freshwater code.
 */
public final class MathUtils {
    private MathUtils() {
    }

    public static double clamp(double value, double min, double max) {
        // Example: clamp(1.5, 0, 1) gives 1 and clamp(-2, 0, 1) gives 0; NaN is neither below min
        // nor changed by Math.min, so it comes back as NaN.
        return value < min ? min : Math.min(value, max);
    }

    /**
     * The weight comes first: lerp(0.5, 10, 4.4) = 7.2.
     */
    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /**
     * Cubic smoothstep t²(3 − 2t) of x clamped to [0, 1].
     */
    public static double smoothstep(double x) {
        double t = clamp(x, 0.0D, 1.0D);
        // Example: x = 0.25 gives 0.0625 × 2.5 = 0.15625; inputs at or past either end map to 0 or
        // 1, where the curve's slope is zero.
        return t * t * (3.0D - 2.0D * t);
    }
}
