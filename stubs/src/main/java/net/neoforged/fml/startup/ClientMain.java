// Stand-in for NeoForge's client launch: loads the mods through Mixin on the client side, then runs the client inside the game loader.
package net.neoforged.fml.startup;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Run in a game folder (config/) with the build output and the libraries on the class path:
 * {@code java -cp ... net.neoforged.fml.startup.ClientMain}. Mixin takes one side per JVM, so a client
 * start cannot share its JVM with a server start.
 */
public final class ClientMain {
    static final String CLIENT_LAUNCH = "net.neoforged.fml.startup.client.ClientLaunch";

    private ClientMain() {}

    public static void main(String[] args) {
        try {
            run(ModLauncher.fromClassPath("CLIENT"), args, System.in, System.out);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Hands a launcher prepared for the CLIENT dist to {@code ClientLaunch.run} in the game class loader. */
    public static void run(ModLauncher launcher, String[] args, InputStream in, PrintStream out) {
        ServerMain.launch(CLIENT_LAUNCH, launcher, args, in, out);
    }
}
