/*
 * Maps a survival policy version to flags: versions 1 and 2 are enabled, and only version 2 is
 * bounded.
 */
package garsavex.config;

public final class SurvivalPolicies {
    private SurvivalPolicies() {}

    public static boolean enabled(int version) {
        return version == 1 || version == 2;
    }

    public static boolean bounded(int version) {
        return version == 2;
    }
}
