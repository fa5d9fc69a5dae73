// Stand-in for FML's ModFile: a mod jar or folder, whose resources are found under its root.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

public final class ModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    /** The path of a resource given by its name parts; it need not exist. */
    public Path findResource(String... path) {
        Path resolved = root;
        for (String part : path) resolved = resolved.resolve(part);
        return resolved;
    }
}
