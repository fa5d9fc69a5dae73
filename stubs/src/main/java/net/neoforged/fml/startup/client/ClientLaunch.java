// Stand-in for FML's launch environment on the client (dist, game folder, mod list), set inside the game class loader.
package net.neoforged.fml.startup.client;

import java.io.InputStream;
import java.io.PrintStream;

import net.neoforged.fml.startup.ModLauncher;
import net.neoforged.fml.startup.server.ServerLaunch;

/**
 * Loaded by {@link net.neoforged.fml.startup.ClientMain} through the game class loader; as the server's launch, it
 * names no game class that a mixin targets, so the client itself is {@link ClientRun}.
 */
public final class ClientLaunch {
    private ClientLaunch() {}

    public static void run(ModLauncher launcher, String[] args, InputStream in, PrintStream out) {
        ServerLaunch.prepareEnvironment(launcher, args);
        launcher.addMixinConfigs();
        ClientRun.run(launcher, in, out);
    }
}
