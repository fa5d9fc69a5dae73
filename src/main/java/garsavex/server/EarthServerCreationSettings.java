/*
 * Loads an optional JSON file of new-world creation choices and turns it into this record,
 * rejecting anything that is not strict, small and fully known. read checks that the file exists,
 * caps its size, decodes it strictly as UTF-8 and hashes the raw bytes; parse then pre-scans the
 * text before walking it with a non-lenient JsonReader. Nested objects go to readStructurePolicy,
 * readIntegrations and readSettlementPolicy, which share readBoolean, readChoice and readStrings.
 * Every failure ends as one IllegalStateException that wraps the cause, so a bad file stops world
 * creation and is never partly applied.
 */
package garsavex.server;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import garsavex.compat.EarthIntegrationSettings;
import garsavex.config.CapitalSettlementConfig;
import garsavex.config.GeographicStructureConfig;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.StringRepresentable;

/**
 * Optional creation-time policy loaded from a JSON file.
 */
public record EarthServerCreationSettings(boolean capitalVillages, boolean ordinaryVillages, boolean regionalVillages,
	Optional<GeographicStructureConfig> geographicStructures,
	boolean geographicNaturalistAnimals,
	boolean circumnavigation,
	Optional<EarthIntegrationSettings> integrations) {

	/**
	 * Every flag is false and both optionals are empty; parse starts from these values, so any key
	 * left out of the file keeps them.
	 */
	public static final EarthServerCreationSettings DEFAULT =
		new EarthServerCreationSettings(false, false, false);

	/**
	 * The shorter constructors each pass one more component to the next longer one, filling it
	 * with false or Optional.empty(), until the canonical constructor is reached.
	 */
	public EarthServerCreationSettings(boolean capitalVillages, boolean ordinaryVillages,
		boolean regionalVillages,
		Optional<GeographicStructureConfig> geographicStructures,
		boolean geographicNaturalistAnimals,
		boolean circumnavigation) {
		this(capitalVillages, ordinaryVillages, regionalVillages,
			geographicStructures, geographicNaturalistAnimals, circumnavigation, Optional.empty());
	}

	public EarthServerCreationSettings(boolean capitalVillages, boolean ordinaryVillages,
		boolean regionalVillages,
		Optional<GeographicStructureConfig> geographicStructures,
		boolean geographicNaturalistAnimals) {
		this(capitalVillages, ordinaryVillages, regionalVillages,
			geographicStructures, geographicNaturalistAnimals, false);
	}

	public EarthServerCreationSettings(boolean capitalVillages, boolean ordinaryVillages,
		boolean regionalVillages,
		Optional<GeographicStructureConfig> geographicStructures) {
		this(capitalVillages, ordinaryVillages, regionalVillages, geographicStructures, false);
	}

	public EarthServerCreationSettings(boolean capitalVillages, boolean ordinaryVillages,
		boolean regionalVillages) {
		this(capitalVillages, ordinaryVillages, regionalVillages, Optional.empty());
	}

	public EarthServerCreationSettings(boolean capitalVillages, boolean ordinaryVillages) {
		// DEFAULT is built with the three-argument constructor, so reading it here does not depend
		// on this constructor.
		this(capitalVillages, ordinaryVillages, DEFAULT.regionalVillages());
	}

	/**
	 * fromFile is false and sourceSha256 is null only when no file exists; otherwise the hash is
	 * the lower-case hex SHA-256 of the exact bytes read.
	 */
	public record Loaded(EarthServerCreationSettings settings, boolean fromFile, String sourceSha256) {}

	private static final Set<String> KEYS = Set.of("capital_villages","ordinary_villages",
		"regional_capital_villages", "geographic_structures", "capital_settlement",
		"geographic_naturalist_animals","circumnavigation", "optional_integrations");
	/**
	 * The limit is 16384 bytes.
	 */
	private static final int MAX_BYTES = 16 * 1024;

	public static EarthServerCreationSettings load(Path path) {
		return read(path).settings();
	}

	public static Loaded read(Path path) {
		// A missing file is not an error: creation goes ahead with DEFAULT.
		if (!Files.exists(path)) {
			return new Loaded(DEFAULT, false, null);
		}
		try {
			// This rejects directories and oversized files before any bytes are read.
			if (!Files.isRegularFile(path) || Files.size(path) > MAX_BYTES) {
				throw new IOException("Expected a JSON file no larger than " + (MAX_BYTES / 1024) + " KiB");
			}
			byte[] bytes;
			try (var input = Files.newInputStream(path)) {
				// The file can change size between the Files.size check and this read, so one byte
				// past the limit is requested: a 16385-byte result proves the file is too large
				// without reading all of it.
				bytes = input.readNBytes(MAX_BYTES + 1);
			}
			if (bytes.length > MAX_BYTES) {
				throw new IOException("Creation file exceeds " + (MAX_BYTES / 1024) + " KiB");
			}
			// A decoder from newDecoder() reports malformed input instead of replacing it, so
			// invalid UTF-8 throws a CharacterCodingException, which is an IOException, rather
			// than being parsed as replacement characters.
			String text = StandardCharsets.UTF_8.newDecoder()
				.decode(ByteBuffer.wrap(bytes)).toString();
			// The hash is taken over the raw bytes, not the decoded text, so two files that decode
			// to the same text but differ in bytes get different hashes.
			return new Loaded(parse(text), true,
				HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
		} catch (GeneralSecurityException | IOException | RuntimeException failure) {
			throw new IllegalStateException("Vanilla Earth cannot create this new world: invalid "
				+ path + ". Use boolean capital_villages and regional_capital_villages"
				+ " fields and the documented geographic_structures object. Use a boolean"
				+ " geographic_naturalist_animals field for wildlife. Use a boolean circumnavigation"
				+ " field for east\u2013west wrapping. Use optional_integrations for saved compatibility"
				+ " choices. Choose the scale through server.properties"
				+ " level-type and the master through generate-structures."
				+ " No vanilla fallback or existing-world conversion was applied.", failure);
		}
	}

	/**
	 * The pre-scan tracks whether it is inside a string, including backslash escapes, so in "a\"B"
	 * the B still counts as quoted. Outside strings it rejects any upper-case ASCII letter, so
	 * True, NULL and an exponent written as 1E3 all fail, and any control character other than
	 * tab, CR or LF.
	 */
	static EarthServerCreationSettings parse(String text) throws IOException {
		boolean quoted = false;
		boolean escaped = false;
		for (int i = 0; i < text.length(); i++) {
			char value = text.charAt(i);
			if (quoted) {
				if (escaped) {
					escaped = false;
				} else if (value == '\\') {
					escaped = true;
				} else if (value == '"') {
					quoted = false;
				}
			} else if (value == '"') {
				quoted = true;
			} else {
				if (value >= 'A' && value <= 'Z') {
					throw new IOException("JSON booleans must use lower-case true or false");
				}
				if (value < ' ' && value != '\t' && value != '\r' && value != '\n') {
					throw new IOException("Invalid JSON whitespace");
				}
			}
		}
		try (var reader = new JsonReader(new StringReader(text))) {
			// Strict mode makes the reader reject unquoted names, single quotes, comments and
			// other lenient syntax.
			reader.setLenient(false);
			if (reader.peek() != JsonToken.BEGIN_OBJECT) {
				throw new IOException("Expected a JSON object");
			}
			reader.beginObject();
			var seen = new HashSet<String>();
			boolean capitals = DEFAULT.capitalVillages();
			boolean ordinary = DEFAULT.ordinaryVillages();
			boolean regional = DEFAULT.regionalVillages();
			boolean wildlife = DEFAULT.geographicNaturalistAnimals();
			boolean circumnavigation = DEFAULT.circumnavigation();
			Optional<GeographicStructureConfig> structurePolicy = Optional.empty();
			Optional<EarthIntegrationSettings> integrations = Optional.empty();
			// Each key must be known and appear once; object and nested values go to their own
			// reader and skip the boolean handling below.
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (!KEYS.contains(name)) {
					throw new IOException("Unknown creation setting: " + name);
				}
				if (!seen.add(name)) {
					throw new IOException("Duplicate creation setting: " + name);
				}
				if (name.equals("geographic_structures")) {
					structurePolicy = Optional.of(readStructurePolicy(reader));
					continue;
				}
				if (name.equals("optional_integrations")) {
					integrations = Optional.of(readIntegrations(reader));
					continue;
				}
				if (name.equals("capital_settlement")) {
					// The settlement object is fully read and validated, but nothing from it is
					// put into the returned record.
					readSettlementPolicy(reader);
					continue;
				}
				// Every remaining known key must hold a JSON boolean; a string "true" or a number
				// is rejected.
				if (reader.peek() != JsonToken.BOOLEAN) {
					throw new IOException("Expected a boolean for " + name);
				}
				boolean enabled = reader.nextBoolean();
				switch (name) {
					case "capital_villages" -> capitals = enabled;
					case "ordinary_villages" -> ordinary = enabled;
					case "regional_capital_villages" -> regional = enabled;
					case "geographic_naturalist_animals" -> wildlife = enabled;
					case "circumnavigation" -> circumnavigation = enabled;
					// This branch runs only if KEYS and the cases above stop matching.
					default -> throw new IOException("Unknown creation setting: " + name);
				}
			}
			reader.endObject();
			// Only the end of the document may follow the top-level object, so a second value
			// after it fails.
			if (reader.peek() != JsonToken.END_DOCUMENT) {
				throw new IOException("Unexpected trailing JSON data");
			}
			return new EarthServerCreationSettings(capitals, ordinary, regional, structurePolicy,
				wildlife, circumnavigation, integrations);
		}
	}

	/**
	 * Starts from EarthIntegrationSettings.DEFAULT and applies each key through its Option, so
	 * keys left out keep their defaults. The seasons choice is taken only as climate_mode:
	 * "static_july" turns it off, "geographic_seasons" turns it on.
	 */
	private static EarthIntegrationSettings readIntegrations(JsonReader reader) throws IOException {
		if (reader.peek() != JsonToken.BEGIN_OBJECT) {
			throw new IOException("Expected an optional_integrations object");
		}
		var settings = EarthIntegrationSettings.DEFAULT;
		var seen = new HashSet<String>();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (!seen.add(name)) {
				throw new IOException("Duplicate optional integration: " + name);
			}
			if (name.equals("climate_mode")) {
				if (reader.peek() != JsonToken.STRING) {
					throw new IOException("Expected a climate mode");
				}
				boolean seasonal = switch (reader.nextString()) {
					case "static_july" -> false;
					case "geographic_seasons" -> true;
					default -> throw new IOException("Expected static_july or geographic_seasons");
				};
				settings = EarthIntegrationSettings.Option.SEASONS.set(settings, seasonal);
				continue;
			}
			EarthIntegrationSettings.Option option;
			try {
				// Turning the lookup's IllegalArgumentException into an IOException keeps an
				// unknown integration key a parse error for parse's callers.
				option = EarthIntegrationSettings.Option.fromKey(name);
			} catch (IllegalArgumentException error) {
				throw new IOException(error.getMessage(), error);
			}
			// The boolean key of the seasons option is refused so that climate_mode is the only
			// way to set it.
			if (option == EarthIntegrationSettings.Option.SEASONS) {
				throw new IOException("Use climate_mode to select geographic seasons");
			}
			settings = option.set(settings, readBoolean(reader, name));
		}
		reader.endObject();
		return settings;
	}

	/**
	 * Fields that need policy 2 are checked after the whole object is read, so the order of keys
	 * does not matter. For example {"custom_cities":true} passes at the default version 1, while
	 * {"settlement_size":...} passes only with "policy_version":2.
	 */
	private static void readSettlementPolicy(JsonReader reader) throws IOException {
		if (reader.peek() != JsonToken.BEGIN_OBJECT) {
			throw new IOException("Expected a capital_settlement object");
		}
		int version = 1;
		boolean custom = false;
		var size = CapitalSettlementConfig.SettlementSize.COMPACT;
		var airfieldSize = CapitalSettlementConfig.AirfieldSize.SMALL;
		boolean prepareCity = false;
		boolean airfields = false;
		boolean prepareAirfield = false;
		boolean tower = false;
		var seen = new HashSet<String>();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (!seen.add(name)) {
				throw new IOException("Duplicate capital settlement setting: " + name);
			}
			switch (name) {
				case "policy_version" -> {
					if (reader.peek() != JsonToken.NUMBER) {
						throw new IOException("Expected a settlement policy version number");
					}
					// nextInt throws NumberFormatException for a non-integral number such as 2.5,
					// which read wraps like any other failure.
					version = reader.nextInt();
				}
				case "custom_cities" -> custom = readBoolean(reader, name);
				case "settlement_size" -> size = readChoice(reader, name,
					CapitalSettlementConfig.SettlementSize.values());
				case "prepare_city_sites" -> prepareCity = readBoolean(reader, name);
				case "starter_airfields" -> airfields = readBoolean(reader, name);
				case "prepare_airfield_sites" -> prepareAirfield = readBoolean(reader, name);
				case "airfield_size" -> airfieldSize = readChoice(reader, name,
					CapitalSettlementConfig.AirfieldSize.values());
				case "airfield_tower" -> tower = readBoolean(reader, name);
				default -> throw new IOException("Unknown capital settlement setting: " + name);
			}
		}
		reader.endObject();
		if (version < 2 && seen.stream().anyMatch(field ->
			!field.equals("policy_version") && !field.equals("custom_cities"))) {
			throw new IOException("Settlement size, site preparation and airfields"
				+ " require settlement policy 2");
		}
		try {
			// The object is built only so its constructor runs its own checks; an
			// IllegalArgumentException from it becomes an IOException.
			new CapitalSettlementConfig(version, custom, size, prepareCity,
				airfields, prepareAirfield, airfieldSize, tower);
		} catch (IllegalArgumentException error) {
			throw new IOException(error.getMessage(), error);
		}
	}

	private static boolean readBoolean(JsonReader reader, String name) throws IOException {
		if (reader.peek() != JsonToken.BOOLEAN) {
			throw new IOException("Expected a boolean for " + name);
		}
		return reader.nextBoolean();
	}

	/**
	 * The string must equal a choice's serialized name exactly, case included, or an IOException
	 * naming the field and value is thrown.
	 */
	private static <T extends StringRepresentable> T readChoice(JsonReader reader, String name,
		T[] choices) throws IOException {
		if (reader.peek() != JsonToken.STRING) {
			throw new IOException("Expected a string for " + name);
		}
		String value = reader.nextString();
		for (T choice : choices) {
			if (choice.getSerializedName().equals(value)) {
				return choice;
			}
		}
		throw new IOException("Unknown " + name + " choice: " + value);
	}

	private static GeographicStructureConfig readStructurePolicy(JsonReader reader)
		throws IOException {
		if (reader.peek() != JsonToken.BEGIN_OBJECT) {
			throw new IOException("Expected a geographic_structures object");
		}
		// If enabled is absent it follows the version: version 0 gives false and the default
		// version 1 gives true.
		int version = 1;
		Boolean enabled = null;
		List<String> disabled = List.of();
		var overrides = new HashMap<String, List<String>>();
		var seen = new HashSet<String>();
		reader.beginObject();
		while (reader.hasNext()) {
			String field = reader.nextName();
			if (!seen.add(field)) {
				throw new IOException("Duplicate geographic structure setting: " + field);
			}
			switch (field) {
				case "policy_version" -> {
					if (reader.peek() != JsonToken.NUMBER) {
						throw new IOException("Expected a structure policy version number");
					}
					version = reader.nextInt();
				}
				case "enabled" -> {
					if (reader.peek() != JsonToken.BOOLEAN) {
						throw new IOException("Expected a structure policy boolean");
					}
					enabled = reader.nextBoolean();
				}
				case "disabled_categories" -> disabled = readStrings(reader);
				case "region_overrides" -> {
					if (reader.peek() != JsonToken.BEGIN_OBJECT) {
						throw new IOException("Expected a temple region overrides object");
					}
					reader.beginObject();
					while (reader.hasNext()) {
						String temple = reader.nextName();
						// readStrings runs before putIfAbsent, so a repeated temple's list is
						// still read in full, and the non-null previous value marks the duplicate.
						if (overrides.putIfAbsent(temple, readStrings(reader)) != null) {
							throw new IOException("Duplicate temple region override: " + temple);
						}
					}
					reader.endObject();
				}
				default -> throw new IOException("Unknown geographic structure setting: " + field);
			}
		}
		reader.endObject();
		try {
			return new GeographicStructureConfig(version,
				enabled == null ? version > 0 : enabled,
				disabled, overrides);
		} catch (IllegalArgumentException error) {
			throw new IOException(error.getMessage(), error);
		}
	}

	/**
	 * Returns an immutable list of at most 64 strings; an empty array gives an empty list.
	 */
	private static List<String> readStrings(JsonReader reader) throws IOException {
		if (reader.peek() != JsonToken.BEGIN_ARRAY) {
			throw new IOException("Expected a string list in geographic structure settings");
		}
		var values = new ArrayList<String>();
		reader.beginArray();
		while (reader.hasNext()) {
			// The size test runs before each add, so 64 entries pass and the 65th, or any
			// non-string element, fails.
			if (values.size() == 64 || reader.peek() != JsonToken.STRING) {
				throw new IOException("Invalid geographic structure string list");
			}
			values.add(reader.nextString());
		}
		reader.endArray();
		return List.copyOf(values);
	}
}
