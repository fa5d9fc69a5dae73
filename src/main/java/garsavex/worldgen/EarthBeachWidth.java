/*
 * Turns a climate environment, a variation value and a geographic rock fraction into a beach width
 * in blocks.
 */
package garsavex.worldgen;

import garsavex.util.MathUtils;

/** Continuous fine-variety beach widths in Minecraft blocks. */
public final class EarthBeachWidth {
    static final double MAX_WIDTH_BLOCKS = 10.5D;

    private EarthBeachWidth() {}

    public static double blocks(EarthClimate.Environment environment, double variation, double geographicRock) {
        double tropical = MathUtils.smoothstep((35.0D - Math.abs(environment.effectiveLatitude())) / 15.0D);
        double width = 5.5D + 2.0D * environment.variety() + 1.5D * variation + 1.5D * tropical;
        // Rock removes up to 72% of the width: 5.5 blocks at full rock gives 1.54, which is raised
        // to 2.
        return Math.max(2.0D, width * (1.0D - 0.72D * geographicRock));
    }
}
