// Stand-in for FML's FMLPaths: the game folder and the folders under it. The loader sets the game
// folder; by default it is the working directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDirectory = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        gameDirectory = gameDir.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? gameDirectory : gameDirectory.resolve(relative);
    }
}
