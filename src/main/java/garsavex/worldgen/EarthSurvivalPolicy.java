/*
 * Derives stronghold spacing as round(900000 / (16 × scale)), clamped to 32..4096; for example,
 * scale 100 gives 563.
 */
package garsavex.worldgen;

public final class EarthSurvivalPolicy {
    private EarthSurvivalPolicy() {
    }

    public static int strongholdSpacing(double scale) {
        return Math.max(32, Math.min(4096, (int) Math.round(900_000.0 / (16.0 * scale))));
    }
}
