/*
 * Resolves a mod id to its version string. It finds the mod's file in the loading list, then the
 * first mod entry in that file with the same id. The result is empty when the list is not ready,
 * the id has no file, or no entry matches.
 */
package garsavex.neoforge;

import java.util.Optional;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/** Looks up the loaded version of a mod by its id. */
final class NeoForgeMods {
    private NeoForgeMods() {}

    static Optional<String> version(String id) {
        LoadingModList loading = LoadingModList.get();
        if (loading == null) return Optional.empty();
        ModFileInfo file = loading.getModFileById(id);
        if (file == null) return Optional.empty();
        // A file can declare several mods, so the id is matched again inside the file.
        return file.getMods().stream()
                .filter(info -> info.getModId().equals(id))
                .map(info -> info.getVersion().toString())
                .findFirst();
    }
}
