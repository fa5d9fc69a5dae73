/*
 * Loads the per-install runtime settings from garsavex-runtime.json in the config directory. When
 * the file is absent, it first writes a pretty-printed default with a tile cache size of 128 and
 * debug off, then parses the file with Gson.
 */
package garsavex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import garsavex.GarsaVex;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the per-install runtime settings, separate from the per-world GarsaVexConfig.
 */
public final class GarsaVexConfigLoader {
    /**
     * The compact constructor limits the tile cache to 1 through 4096 entries; debug is unchecked.
     */
    public record RuntimeConfig(int tileCacheSize, boolean debug) {
        public RuntimeConfig {
            if (tileCacheSize < 1 || tileCacheSize > 4096)
                throw new IllegalArgumentException("tileCacheSize must be 1..4096");
        }
    }
    private GarsaVexConfigLoader() {}
    public static RuntimeConfig load() {
        Path path = GarsaVex.configDirectory().resolve("garsavex-runtime.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (!Files.exists(path)) {
                // Creates the parent directories first so that writing the default does not fail
                // when the config directory is missing.
                Files.createDirectories(path.getParent());
                Files.writeString(path, gson.toJson(new RuntimeConfig(128, false)) + "\n");
            }
            // The default written above is read back through this same path, so a fresh install
            // and an existing file are parsed the same way.
            return gson.fromJson(Files.readString(path), RuntimeConfig.class);
        } catch (Exception e) {
            // Any I/O or parse failure becomes an IllegalStateException that names the file path
            // and keeps the cause.
            throw new IllegalStateException("Invalid GarsaVex runtime configuration: " + path, e);
        }
    }
}
