// Stand-in for FML's ModFileInfo: one mod file and the mods its metadata declares.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

public final class ModFileInfo {
    private final ModFile file;
    private final List<ModInfo> mods;

    public ModFileInfo(ModFile file, List<ModInfo> mods) {
        this.file = file;
        this.mods = List.copyOf(mods);
    }

    public List<ModInfo> getMods() {
        return mods;
    }

    public ModFile getFile() {
        return file;
    }
}
