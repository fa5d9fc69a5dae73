// Stand-in for FML's launch environment on a dedicated server (side, game folder, mod list), set inside the game class loader.
package net.neoforged.fml.startup.server;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.fml.startup.ModLauncher;

/**
 * Loaded by {@link net.neoforged.fml.startup.ServerMain} through the game class loader. It sets what
 * FML sets before the mixin configs are added; it must name no game class that a mixin targets
 * (the verifier may load those when this class links), so the server itself is {@link ServerRun}.
 */
public final class ServerLaunch {
    private ServerLaunch() {}

    public static void run(ModLauncher launcher, String[] args, InputStream in, PrintStream out) {
        prepareEnvironment(launcher, args);
        launcher.addMixinConfigs();
        ServerRun.run(launcher, in, out);
    }

    /**
     * What FML sets before any mod is constructed: the dist, the game folder ({@code --gameDir},
     * else the working directory) and the mod list read from the mods.toml files.
     */
    public static void prepareEnvironment(ModLauncher launcher, String[] args) {
        FMLEnvironment.dist = Dist.valueOf(ModLauncher.dist());
        // Production is always false here, whatever the launch, while FML sets it from how the
        // game was started and has it true in a production install.
        FMLEnvironment.production = false;
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        FMLPaths.loadAbsolutePaths(gameDir);
        List<ModFileInfo> files = new ArrayList<>();
        for (ModLauncher.ModFile file : launcher.modFiles()) {
            List<ModInfo> mods = file.toml().mods().stream()
                    .map(mod -> new ModInfo(mod.modId(), mod.version() == null ? "0.0.0" : mod.version()))
                    .toList();
            files.add(new ModFileInfo(new ModFile(rootPath(file.root())), mods));
        }
        LoadingModList.of(files);
    }

    static Path rootPath(URL root) {
        try {
            return Path.of(root.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot open mod root " + root, e);
        }
    }
}
