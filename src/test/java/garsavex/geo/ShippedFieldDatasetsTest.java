/*
 * Loads the shipped environment, monthly climate, mountain and ecosystem datasets by id through
 * each class's require, and compares samples taken by latitude and longitude at places of opposite
 * character. The last test copies each dataset under a new id computed the way check does it:
 * SHA-256 over its key-sorted metadata JSON. It points the dataset's root system property at the
 * copy and expects require to refuse a copy whose metadata no longer hashes to that id, while
 * loading one that does. The property is restored afterwards, so later tests read the shipped
 * data.
 */
package garsavex.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the coarse sample datasets shipped under /garsavex/ and checks them at contrasting places. */
class ShippedFieldDatasetsTest {
	/**
	 * Each id is also the directory name under /garsavex/<kind>/ that check copies from.
	 */
	static final String ENVIRONMENT = "ef72e6358160b3bf883a40809d59a885ee0aeb9bb3d0132ca7afae5abdc4c712";
	static final String CLIMATE = "902c71e0506851cf93d08f65de750a5813fb59c588541cb9a538e3fe262faaf3";
	static final String MOUNTAINS = "1881adb0829485796e2c44c74f1fa777b20ae2647c36475b13b3870039d00727";
	static final String ECOSYSTEMS = "beb6eb8b1e332f01fe944789b6f86be4ddfe765e4323ef4db5203b05be26ac0f";

	@Test
	void environmentIsBorealInSwedenAndAridInTheSahara() {
		GeographicEnvironment environment = GeographicEnvironment.require(ENVIRONMENT);
		// validateDependencies runs before sampling; if it throws, the test fails.
		environment.validateDependencies();
		assertTrue(environment.global());
		var sweden = environment.sample(62, 15); var sahara = environment.sample(23, 10);
		// The samples' toString is used as the failure message, so the actual values show up when
		// a bound is missed.
		assertTrue(sweden.boreal() > 0.6 && sweden.forest() > 0.6 && sweden.arid() < 0.1, sweden.toString());
		assertTrue(sahara.arid() > 0.8 && sahara.forest() < 0.1 && sahara.boreal() < 0.1, sahara.toString());
	}

	@Test
	void monthlyClimateIsWarmOrColdAndWetOrDry() {
		GeographicMonthlyClimate climate = GeographicMonthlyClimate.require(CLIMATE);
		climate.validateDependencies();
		// The third argument selects a month index; the same place must be colder at index 1 than
		// at index 7.
		var sahara = climate.sample(23, 10, 7); var antarctica = climate.sample(-80, 0, 7); var amazon = climate.sample(-3, -60, 7);
		assertTrue(sahara.temperature() > 25 && sahara.desert() > 0.8, sahara.toString());
		assertTrue(antarctica.temperature() < -20 && antarctica.snowIce() > 0.8, antarctica.toString());
		// Annual precipitation is read from month-7 samples and compared between the Amazon and
		// the Sahara.
		assertTrue(amazon.annualPrecipitation() > 1500 && sahara.annualPrecipitation() < 100);
		assertTrue(climate.sample(62, 15, 1).temperature() < climate.sample(62, 15, 7).temperature());
	}

	@Test
	void mountainsRiseInTheHimalayaAndVanishAtSea() {
		GeographicMountains mountains = GeographicMountains.require(MOUNTAINS);
		mountains.validateDependencies();
		var himalaya = mountains.sample(27.99, 86.93); var plains = mountains.sample(52.3, 5.5);
		assertTrue(himalaya.elevation() > 4000 && himalaya.relief() > 1500 && himalaya.strength() > 0.5, himalaya.toString());
		// Open ocean must sample as a record with all five fields zero, compared by record
		// equality.
		assertEquals(new GeographicMountains.Fields(0, 0, 0, 0, 0), mountains.sample(0, -140));
		assertTrue(plains.elevation() < 300 && plains.strength() == 0, plains.toString());
	}

	@Test
	void ecosystemsAreDesertInCentralAustraliaBorealInSwedenAndTropicalInTheAmazon() {
		GeographicEcosystems ecosystems = GeographicEcosystems.require(ECOSYSTEMS);
		var australia = ecosystems.sample(-25, 133); var sweden = ecosystems.sample(62, 15); var amazon = ecosystems.sample(-5, -60);
		// ecoregion takes an index into the ecoregion cover, and this index must dominate central
		// Australia.
		assertTrue(australia.desert() > 0.55 && australia.ecoregion(13) > 0.5 && australia.tree() < 0.25);
		assertTrue(sweden.desert() < 0.05 && sweden.boreal() > 0.5 && sweden.tree() > 0.5);
		// Outside the three detailed areas, coarse 1-degree blocks hold the shipped climate's cover.
		assertTrue(amazon.tropical() > 0.45 && amazon.ecoregion(1) > 0.4 && amazon.tree() > 0.85 && amazon.desert() < 0.05);
		// Tiles absent from the manifest read as empty.
		assertEquals(0, ecosystems.sample(0, -140).observedCoverFraction());
	}

	@Test
	void alteredMetadataIsRefusedByEachIdCheck(@TempDir Path temp) throws Exception {
		// Each call passes the folder kind, the shipped id, the metadata key holding the id, the
		// system property naming the dataset root, and the loader to try.
		check(temp, "environment", ENVIRONMENT, "environment_id", "garsavex.environmentRoot", GeographicEnvironment::require);
		check(temp, "climate-months", CLIMATE, "climate_id", "garsavex.monthlyClimateRoot", GeographicMonthlyClimate::require);
		check(temp, "mountains", MOUNTAINS, "mountain_id", "garsavex.mountainRoot", GeographicMountains::require);
		check(temp, "ecosystems", ECOSYSTEMS, "ecosystem_id", "garsavex.ecosystemRoot", GeographicEcosystems::require);
	}

	/**
	 * Copies a dataset twice under one new id, the hash of its metadata plus "edited":1. The copy
	 * whose metadata says "edited":2 is refused by the content hash; the matching copy then loads.
	 */
	private static void check(Path temp, String kind, String id, String key, String property, Function<String, Object> require) throws Exception {
		// The source folder is found through the resource URL converted to a Path, so resources
		// must be plain files on disk.
		Path source = Path.of(ShippedFieldDatasetsTest.class.getResource("/garsavex/" + kind + "/" + id + "/metadata.json").toURI()).getParent();
		JsonObject meta = JsonParser.parseString(Files.readString(source.resolve("metadata.json"))).getAsJsonObject();
		// The id key is removed before hashing, and "edited":1 is added, so the new id covers
		// exactly the content of the copy that should load.
		meta.remove(key); meta.addProperty("edited", 1);
		// The hash covers keys sorted at every object level, without HTML escaping, in UTF-8, and
		// is written as lowercase hex.
		String edited = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new GsonBuilder().disableHtmlEscaping()
				.create().toJson(sorted(meta)).getBytes(StandardCharsets.UTF_8)));
		// The id goes back into the metadata only after hashing, so the stored metadata is the
		// hashed object plus its own id.
		meta.addProperty(key, edited);
		// The previous value is kept so the finally block can restore it for other tests.
		String previous = System.getProperty(property);
		try {
			// The refused copy, value 2, is tried first, and each value gets its own directory,
			// such as environment2 and environment1.
			for (int value : new int[] {2, 1}) {
				Path root = Files.createDirectories(temp.resolve(kind + value));
				// All files are copied into the fresh directory, and metadata.json is then
				// overwritten with the edited version.
				try (var files = Files.list(source)) { for (Path file : files.toList()) Files.copy(file, root.resolve(file.getFileName())); }
				// With "edited":2 the content no longer hashes to the id computed with 1, so
				// require must refuse it.
				meta.addProperty("edited", value);
				Files.writeString(root.resolve("metadata.json"), meta.toString());
				// require is expected to take its root from this property, so the property is set
				// right before each attempt.
				System.setProperty(property, root.toString());
				if (value == 1) assertTrue(require.apply(edited) != null);
				else assertTrue(String.valueOf(assertThrows(IllegalStateException.class, () -> require.apply(edited)).getCause()).contains("hash"));
			}
		} finally {
			// clearProperty is used when the property was previously unset, because setProperty
			// rejects a null value.
			if (previous == null) System.clearProperty(property); else System.setProperty(property, previous);
		}
	}

	/**
	 * Rebuilds objects recursively with their keys in sorted order, so {"b":1,"a":{"d":2,"c":3}}
	 * becomes {"a":{"c":3,"d":2},"b":1}. Arrays and primitives are returned as they are, so
	 * objects inside arrays keep their key order.
	 */
	private static JsonElement sorted(JsonElement value) {
		if (!value.isJsonObject()) return value;
		JsonObject out = new JsonObject();
		value.getAsJsonObject().keySet().stream().sorted().forEach(k -> out.add(k, sorted(value.getAsJsonObject().get(k))));
		return out;
	}
}
