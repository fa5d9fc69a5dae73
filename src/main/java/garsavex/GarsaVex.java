/*
 * Holds process-wide mod settings supplied by the platform loader: the config directory, a
 * mod-id-to-version lookup and whether the loader is Fabric. Until initialize runs, the accessors
 * return a relative "config" path, empty versions and false. initialize also loads the runtime
 * config and publishes its tile cache size as a system property.
 */
package garsavex;

import garsavex.config.GarsaVexConfigLoader;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GarsaVex {
	public static final String MOD_ID = "garsavex";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private static Path configDirectory = Path.of("config");
	private static Function<String, Optional<String>> modVersions = id -> Optional.empty();
	private static boolean fabric;

	private GarsaVex() {
	}

	public static void initialize(Path configs, Function<String, Optional<String>> versions, boolean fabricLoader) {
		configDirectory = configs;
		modVersions = versions;
		fabric = fabricLoader;
		GarsaVexConfigLoader.RuntimeConfig runtime = GarsaVexConfigLoader.load();
		// A tile cache size already set on the command line wins over the config value.
		if (System.getProperty("garsavex.tileCacheSize") == null) {
			System.setProperty("garsavex.tileCacheSize", Integer.toString(runtime.tileCacheSize()));
		}
		LOGGER.info("GarsaVex for Minecraft 1.21.1 initialized");
	}

	public static Path configDirectory() {
		return configDirectory;
	}

	public static Optional<String> modVersion(String id) {
		return modVersions.apply(id);
	}

	public static boolean isFabric() {
		return fabric;
	}
}
