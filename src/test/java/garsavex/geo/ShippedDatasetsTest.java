/*
 * Loads each shipped global coastline dataset, its preserved Europe dataset and the 1:326
 * freshwater dataset through their require entry points. Latitude and longitude are turned into
 * blocks with a mapper, and land, sea, signed coast distance and river or lake samples are checked
 * at fixed places. The last test copies one metadata.json into a temporary folder, optionally
 * adding one to an integer field. It expects open to accept the unchanged copy and to refuse the
 * altered one with a cause naming the hash or identity check.
 */
package garsavex.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the shipped coarse coastline and freshwater samples and checks them at known places. */
class ShippedDatasetsTest {
	/** Global coastline dataset id for each supported scale. */
	static final Map<Integer, String> COASTLINES = Map.of(
			543, "a56c6e81a83cefc5280856e63306d3ae81e1b9fb51f786c0b14189d6b70fcd71",
			326, "23bb10d053a0805ea0de10ff595877e4175db3fdfc2d401c093d1180acec7e62",
			217, "7fba0c49c124a72c6aeb7c79a6331dad99a7e1bfc4c77b6687626ad75b839f13");
	/**
	 * Used only together with scale 326, both in require and in open.
	 */
	static final String FRESHWATER_326 = "84414bcc0a1089b60a2681551b788e7ad84d394580fc2c7ee00472a701aa3104";
	/**
	 * Latitude and longitude pairs in degrees; each must map to land at every scale in COASTLINES.
	 */
	static final double[][] LAND = {{62, 15}, {55.7, 13.5}, {51.5, -0.1}, {48.85, 2.35}, {-25, 133}, {-37.8, 175.3}, {42, -76}};
	/**
	 * Each pair must map to sea at every scale.
	 */
	static final double[][] SEA = {{0, -140}, {30, -40}, {-40, 80}, {55, -30}};

	@Test
	void coastlinesPutLandWhereTheMapHasIt() {
		// Every scale runs the same checks against its own dataset, and the failure messages carry
		// the scale.
		COASTLINES.forEach((scale, id) -> {
			EarthGeoData data = EarthGeoData.require(id, scale);
			// validateTransport runs before any sampling; if it throws, the test fails.
			data.validateTransport();
			assertTrue(data.global());
			for (double[] p : LAND) assertTrue(isLand(data, p[0], p[1]), scale + ": land at " + p[0] + "," + p[1]);
			for (double[] p : SEA) assertFalse(isLand(data, p[0], p[1]), scale + ": sea at " + p[0] + "," + p[1]);
			var sweden = data.mapper().geoToBlock(62, 15);
			// The sign gives the side of the coast: this point must be at least 24 inland, and the
			// Pacific point below must be more than 24 out to sea.
			assertTrue(data.getSignedCoastDistance(sweden.x(), sweden.z()) >= 24);
			var pacific = data.mapper().geoToBlock(0, -140);
			// This uses the per-cell variant, which takes integer block coordinates rather than
			// the doubles used above.
			assertTrue(data.signedCoastDistanceAtCell(pacific.blockX(), pacific.blockZ()) < -24);
		});
	}

	@Test
	void preservedEuropeHasTheScaleOfItsGlobalDataset() {
		COASTLINES.forEach((scale, id) -> {
			// The global dataset's metadata names its Europe dataset, which is then loaded at the
			// same scale.
			String europeId = metadata("/garsavex/geodata/" + id).get("preserved_europe_id").getAsString();
			EarthGeoData europe = EarthGeoData.require(europeId, scale);
			assertFalse(europe.global());
			var paris = europe.mapper().geoToBlock(48.85, 2.35);
			// Paris must lie inside the regional extent and also read as land.
			assertTrue(europe.contains(paris.blockX(), paris.blockZ()) && europe.isLand(paris.blockX(), paris.blockZ()));
		});
	}

	@Test
	void freshwaterHasARiverAndALakeInSweden() {
		GeographicHydrology water = GeographicHydrology.require(FRESHWATER_326, 326);
		// The mapper is built straight from the scale, not taken from a dataset as in the
		// coastline tests.
		CoordinateMapper mapper = new CoordinateMapper(326);
		var river = sample(water, mapper, 61.75, 14.9);
		var lake = sample(water, mapper, 62.15, 15.75);
		// The river point must read kind 1 with feature 1, and the lake point kind 2 with feature
		// -1. The sample's toString is used as the failure message.
		assertTrue(river.water() && river.kind() == 1 && river.feature() == 1, river.toString());
		assertTrue(lake.water() && lake.kind() == 2 && lake.feature() == -1, lake.toString());
		// The point at 62, 15, between the river and the lake, must read as uninfluenced by
		// either.
		assertFalse(sample(water, mapper, 62, 15).influenced());
		// Paris, far from the Swedish features, must read feature 0.
		assertEquals(0, sample(water, mapper, 48.85, 2.35).feature());
	}

	@Test
	void alteredMetadataIsRefusedByTheIdCheck(@TempDir Path temp) throws Exception {
		String coast = COASTLINES.get(543);
		// A null field writes the metadata unchanged, so this copy must open and report the
		// shipped dataset id.
		Path good = copy(temp.resolve("coast-good"), "/garsavex/geodata/" + coast, null);
		assertEquals(coast, EarthGeoData.open(good, 4).metadata().dataset_id());
		Path bad = copy(temp.resolve("coast-bad"), "/garsavex/geodata/" + coast, "fallback_blend_blocks");
		// String.valueOf turns a missing cause into "null", which fails the contains check instead
		// of throwing.
		assertTrue(String.valueOf(assertThrows(IllegalStateException.class, () -> EarthGeoData.open(bad, 4)).getCause()).contains("hash"));
		Path water = copy(temp.resolve("water-good"), "/garsavex/hydrology/" + FRESHWATER_326, null);
		// Only metadata.json is copied, but the unaltered hydrology copy still opens, and block 0,
		// 0 reads feature 0.
		assertTrue(GeographicHydrology.open(water, FRESHWATER_326, 326, 4, false).sample(0, 0).feature() == 0);
		// Changing pixel_blocks must be caught by the identity check rather than the hash check.
		Path altered = copy(temp.resolve("water-bad"), "/garsavex/hydrology/" + FRESHWATER_326, "pixel_blocks");
		assertTrue(String.valueOf(assertThrows(IllegalStateException.class,
				() -> GeographicHydrology.open(altered, FRESHWATER_326, 326, 4, false)).getCause()).contains("identity"));
	}

	/**
	 * Maps the point with the dataset's own mapper, so each scale is tested at its own block
	 * coordinates.
	 */
	private static boolean isLand(EarthGeoData data, double latitude, double longitude) {
		var block = data.mapper().geoToBlock(latitude, longitude);
		return data.isLand(block.blockX(), block.blockZ());
	}

	private static GeographicHydrology.Sample sample(GeographicHydrology water, CoordinateMapper mapper, double latitude, double longitude) {
		var block = mapper.geoToBlock(latitude, longitude);
		return water.sample(block.blockX(), block.blockZ());
	}

	/**
	 * Metadata is read from the classpath, and IOException is rethrown unchecked so the helper can
	 * be called inside the forEach lambdas above.
	 */
	private static JsonObject metadata(String folder) {
		try (var in = ShippedDatasetsTest.class.getResourceAsStream(folder + "/metadata.json")) {
			return JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (java.io.IOException error) {
			throw new java.io.UncheckedIOException(error);
		}
	}

	/** Writes the dataset's metadata into a new folder, adding one to the integer field named, if any. */
	private static Path copy(Path target, String folder, String field) throws Exception {
		JsonObject meta = metadata(folder);
		// The field must already exist as an integer; a value of 16, for example, is written as
		// 17.
		if (field != null) meta.addProperty(field, meta.get(field).getAsInt() + 1);
		Files.createDirectories(target);
		// Only metadata.json is written into the target folder, as compact JSON.
		Files.writeString(target.resolve("metadata.json"), meta.toString());
		return target;
	}
}
