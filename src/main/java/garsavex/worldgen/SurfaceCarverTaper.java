package garsavex.worldgen;

/** Tapers a native carver skip predicate by a local eligibility weight. */
public final class SurfaceCarverTaper
{
    @FunctionalInterface
    public interface NativePredicate
    {
        boolean skip(double offsetX, double offsetY, double offsetZ, int blockY);
    }

    private SurfaceCarverTaper() {}

    public static boolean skip(
        NativePredicate original,
        double x,
        double y,
        double z,
        int blockY,
        double eligibilityWeight)
    {
        // The weight must be finite and within 0 to 1; NaN fails here.
        if (!Double.isFinite(eligibilityWeight) || eligibilityWeight < 0.0 || eligibilityWeight > 1.0)
        {
            throw new IllegalArgumentException("Invalid local cave eligibility");
        }
        // The native skip always wins, so tapering can only remove carving, never add it.
        if (original.skip(x, y, z, blockY)) return true;
        if (eligibilityWeight >= 1.0) return false;
        // Near zero everything is skipped rather than dividing by a vanishing weight.
        if (eligibilityWeight < 1.0e-6) return true;

        // Scale the offsets up so lower weights shrink the carved shape.
        double inverse = 1.0 / eligibilityWeight;
        return original.skip(x * inverse, y * inverse, z * inverse, blockY);
    }
}
