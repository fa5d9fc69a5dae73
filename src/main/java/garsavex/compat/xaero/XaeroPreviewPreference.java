/*
 * Reads the client's map-preview preference from a small JSON file in the config directory. It
 * treats a missing file or a missing key as enabled, and an oversized file, a non-boolean value or
 * any read or parse failure as disabled.
 */
package garsavex.compat.xaero;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import garsavex.GarsaVex;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class XaeroPreviewPreference {
	private XaeroPreviewPreference() {
	}

	public static boolean enabled() {
		Path path = GarsaVex.configDirectory().resolve("vanilla-earth-map.json");
		if (!Files.exists(path)) return true;
		try (BufferedReader input = Files.newBufferedReader(path)) {
			// The size is checked before parsing, so a large file is rejected without being read.
			if (Files.size(path) > 4096) return false;
			JsonElement setting = JsonParser.parseReader(input)
					.getAsJsonObject().get("xaero_geographic_preview");
			// Only a true JSON boolean counts, so the string "true" gives false.
			return setting == null || setting.isJsonPrimitive()
					&& setting.getAsJsonPrimitive().isBoolean() && setting.getAsBoolean();
		} catch (IOException | RuntimeException error) {
			GarsaVex.LOGGER.warn("Vanilla Earth Xaero preview ignored malformed client map preferences");
			return false;
		}
	}
}
