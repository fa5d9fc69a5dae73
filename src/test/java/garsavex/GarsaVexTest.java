/*
 * Tests that GarsaVex.initialize writes a default runtime config, copies its tile cache size into
 * a system property and reads an edited file back, and that it rejects an out-of-range value with
 * a message naming the file.
 */
package garsavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GarsaVexTest {
	@Test
	void initializeWritesDefaultsAndReadsThemBack(@TempDir Path configs) throws Exception {
		// The property is JVM-wide, so it is cleared before each initialize to show that the value
		// comes from the file and not from an earlier run.
		System.clearProperty("garsavex.tileCacheSize");
		GarsaVex.initialize(configs, id -> Optional.empty(), false);
		Path file = configs.resolve("garsavex-runtime.json");
		assertTrue(Files.readString(file).contains("\"tileCacheSize\": 128"));
		assertEquals("128", System.getProperty("garsavex.tileCacheSize"));

		System.clearProperty("garsavex.tileCacheSize");
		// The edited file also sets debug; only the tile cache size is checked to reach the
		// property.
		Files.writeString(file, "{\"tileCacheSize\": 512, \"debug\": true}");
		GarsaVex.initialize(configs, id -> Optional.empty(), false);
		assertEquals("512", System.getProperty("garsavex.tileCacheSize"));
		System.clearProperty("garsavex.tileCacheSize");
	}

	@Test
	void outOfRangeTileCacheNamesTheFile(@TempDir Path configs) throws Exception {
		Files.writeString(configs.resolve("garsavex-runtime.json"), "{\"tileCacheSize\": 5000}");
		var failure = assertThrows(IllegalStateException.class,
			() -> GarsaVex.initialize(configs, id -> Optional.empty(), false));
		// The message must end with the full resolved path, not just the file name.
		assertTrue(failure.getMessage().endsWith(configs.resolve("garsavex-runtime.json").toString()));
	}
}
