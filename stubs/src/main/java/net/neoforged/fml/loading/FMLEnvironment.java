// Stand-in for FML's FMLEnvironment: the side and whether this is a production (not a dev) run.
// The loader sets both before it constructs any mod; by default a dedicated server in dev.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
