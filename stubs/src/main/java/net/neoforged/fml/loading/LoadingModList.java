// Stand-in for FML's LoadingModList: the mod files the loader found, looked up by mod id. Null
// until the loader has built it.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private static volatile LoadingModList instance;

    private final List<ModFileInfo> files;

    private LoadingModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    public static LoadingModList of(List<ModFileInfo> files) {
        instance = new LoadingModList(files);
        return instance;
    }

    public static LoadingModList get() {
        return instance;
    }

    /** The file holding a mod of that id, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : files) {
            if (file.getMods().stream().anyMatch(mod -> mod.getModId().equals(modId))) return file;
        }
        return null;
    }
}
