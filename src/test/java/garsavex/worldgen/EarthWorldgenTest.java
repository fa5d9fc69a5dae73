/*
 * Builds one 1:543 GarsaVexConfig from inline JSON naming the shipped coast, environment and
 * hydrology datasets, and drives the worldgen pieces directly with it. EarthDensityFunction
 * decides solid or open terrain, EarthBiomeSource chooses biomes by climate, EarthShoreRule places
 * beach sand, EarthHydrologyDensity carves rivers under a seeded RandomState, and GeographicBounds
 * marks the map's edge. Places are given as latitude and longitude and turned into block columns
 * by the coast dataset's mapper. Vanilla inputs are constant zero density functions, so results do
 * not vary with vanilla noise.
 */
package garsavex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.boundary.GeographicBounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.neoforged.fml.startup.InGame;

import org.junit.jupiter.api.Test;

/** Terrain, biomes, shore, freshwater and bounds on the shipped 1:543 datasets. */
class EarthWorldgenTest {
	static final String COAST = "a56c6e81a83cefc5280856e63306d3ae81e1b9fb51f786c0b14189d6b70fcd71";
	static final String ENVIRONMENT = "ef72e6358160b3bf883a40809d59a885ee0aeb9bb3d0132ca7afae5abdc4c712";
	static final String HYDROLOGY = "4ab94080fbb61fe43f7107420123d88b00642a762752a53177e4c0143b9dec93";
	/**
	 * Parsed once when the class loads; getOrThrow makes a codec error fail class initialisation
	 * for every test here.
	 */
	static final GarsaVexConfig CONFIG = GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
		"{\"dataset_id\":\"" + COAST + "\",\"scale\":543,\"sea_level\":63,\"geographic_influence\":1,"
		+ "\"coastal_blend_blocks\":16,\"vanilla_detail_strength\":1,\"biome_version\":3,"
		+ "\"environment_id\":\"" + ENVIRONMENT + "\",\"hydrology_id\":\"" + HYDROLOGY + "\"}")).getOrThrow();
	static final DensityFunction ZERO = DensityFunctions.constant(0);

	/**
	 * The mapper comes from the coast dataset named in CONFIG, so every test works in the same
	 * 1:543 block space.
	 */
	static BlockCoordinate at(double latitude, double longitude) {
		return EarthGeoData.require(CONFIG).mapper().geoToBlock(latitude, longitude);
	}

	/**
	 * A new density function is built for each call, with all three vanilla inputs zero; a
	 * positive result means solid and a negative one means open.
	 */
	static double terrain(BlockCoordinate column, int y) {
		return new EarthDensityFunction(CONFIG, ZERO, ZERO, ZERO)
			.compute(new DensityFunction.SinglePointContext(column.blockX(), y, column.blockZ()));
	}

	@Test
	void terrainIsSolidOnLandAndOpenOverTheSeaAtOneHeight() {
		// At y 63, the config's sea level, a land column must be solid and an Atlantic column
		// open.
		assertTrue(terrain(at(50.1, 10.0), 63) > 0);
		assertTrue(terrain(at(45.0, -30.0), 63) < 0);
	}

	@Test
	void biomeSourceFollowsClimate() {
		// Every biome required for the config's biome version is made as a stand-alone holder with
		// identical settings, so the choice cannot come from the biomes' own climate values.
		Map<String, Holder<Biome>> biomes = new HashMap<>();
		for (String name : EarthBiomeSource.required(CONFIG.biomeVersion())) {
			biomes.put(name, Holder.Reference.createStandAlone(ResourceKey.create(Registries.BIOME,
				ResourceLocation.withDefaultNamespace(name)), new Biome(true, 0.5f, 0.5f)));
		}
		// The wrapped source always gives plains.
		EarthBiomeSource source = new EarthBiomeSource(CONFIG, new FixedBiomeSource(biomes.get("plains")), biomes);
		// An all-zero sampler makes vanilla climate the same everywhere, so differences come from
		// the Earth data.
		Climate.Sampler noise = new Climate.Sampler(ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, List.of());
		BlockCoordinate sahara = at(23.0, 10.0), sweden = at(66.0, 20.0);
		// Shifting right by 2 turns block coordinates into biome quart coordinates, and quart y 16
		// is block y 64.
		Holder<Biome> hot = source.getNoiseBiome(sahara.blockX() >> 2, 16, sahara.blockZ() >> 2, noise);
		Holder<Biome> cold = source.getNoiseBiome(sweden.blockX() >> 2, 16, sweden.blockZ() >> 2, noise);
		assertEquals(biomes.get("desert"), hot);
		// The cold point only has to differ from desert; no particular cold biome is required.
		assertNotEquals(hot, cold);
	}

	@Test
	void shoreRulePutsSandOnTheBeachOnly() {
		// The rule is applied to a context built from nulls, so tryApply is expected to decide
		// from coordinates alone.
		SurfaceRules.SurfaceRule shore = new EarthShoreRule.Shore(CONFIG, true,
			SurfaceRules.state(Blocks.SAND.defaultBlockState())).apply(new SurfaceRules.Context(null, null, pos -> null));
		EarthGeoData data = EarthGeoData.require(CONFIG);
		BlockCoordinate sea = at(43.3, 5.0), inland = at(50.1, 10.0);
		// Northward from the Gulf of Lion to the first land cell.
		int beachZ = sea.blockZ();
		while (data.getSignedCoastDistance(sea.blockX() + 0.5, beachZ + 0.5) <= 0) beachZ--;
		// x stays at the sea column, while z has moved north to the first cell whose centre,
		// offset by 0.5, has a positive signed coast distance.
		int beachX = sea.blockX();
		// y 64 is one block above the configured sea level of 63.
		assertEquals(Blocks.SAND.defaultBlockState(), shore.tryApply(beachX, 64, beachZ));
		// Inland, the rule must decline with null rather than return any block.
		assertNull(shore.tryApply(inland.blockX(), 80, inland.blockZ()));
	}

	@Test
	void freshwaterCarvesTheRiverBelowItsBank() throws Throwable {
		// InGame.run calls river by name, so the string must match the method name.
		InGame.run(EarthWorldgenTest.class, "river");
	}

	/** In the game class loader, where the RandomState mixin binds the seeded freshwater marker. */
	static void river() {
		GarsaVexConfig config = CONFIG;
		// The density functions are stacked: terrain inside the ocean constraint, inside the
		// hydrology density.
		EarthHydrologyDensity source = new EarthHydrologyDensity(config,
			new EarthOceanConstraint(config, new EarthDensityFunction(config, ZERO, ZERO, ZERO), ZERO));
		// Every router field is zero except the final density, which routerWithFinal replaces with
		// the stacked source.
		NoiseRouter router = HydrologyTerrainContext.routerWithFinal(new NoiseRouter(ZERO, ZERO, ZERO, ZERO, ZERO,
			ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO), source);
		// The noise range starts at y -64 with a height of 384, and the sea level of 63 matches
		// the config.
		NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
			Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router,
			SurfaceRules.state(Blocks.STONE.defaultBlockState()), List.of(), 63, false, true, false, false);
		// The noise lookup always returns empty, so no vanilla noise parameters are available.
		HolderGetter<NormalNoise.NoiseParameters> noises = key -> Optional.empty();
		// The cast checks that the seeded router still holds an EarthHydrologyDensity as its final
		// density.
		EarthHydrologyDensity seeded = (EarthHydrologyDensity) RandomState.create(settings, noises, 7L).router().finalDensity();
		GeographicHydrology hydrology = GeographicHydrology.require(HYDROLOGY, 543);
		BlockCoordinate river = at(61.75, 14.9);
		int x = river.blockX(), z = river.blockZ();
		assertTrue(hydrology.sample(config, x, z).water());
		// Eight blocks south of the river cell is dry bank.
		assertFalse(hydrology.sample(config, x, z + 8).water());
		// The river surface must lie below the bank surface.
		assertTrue(surface(seeded, x, z) < surface(seeded, x, z + 8));
		// The river surface must also lie below the terrain's own first air, so the water has
		// carved into the ground.
		assertTrue(surface(seeded, x, z) < seeded.terrain().firstAir(x, z));
	}

	@Test
	void riverPoliciesMatchTheShippedFreshwater() {
		// Each scale's section table must load without throwing.
		for (int scale : new int[] {217, 326, 543}) RiverLevelSections.forScale(scale);
		// Loading must succeed for the same hydrology id and scale as CONFIG.
		garsavex.geo.RiverWidthPolicy.require(HYDROLOGY, 543);
		assertTrue(RiverOceanPolicy.lowland(1));
		assertFalse(RiverOceanPolicy.connectsToOceanAtSeaLevel(1));
	}

	/** First air above the constrained density, scanning down. */
	static int surface(EarthHydrologyDensity hydro, int x, int z) {
		// Scans from y 200 down to 1 and returns the block above the first solid constrained
		// density; a column first solid at 58 returns 59, and an open column returns 0.
		for (int y = 200; y > 0; y--) {
			var pos = new DensityFunction.SinglePointContext(x, y, z);
			if (hydro.constrain(pos, hydro.compute(pos)) > 0) return y + 1;
		}
		return 0;
	}

	@Test
	void geographicBoundsHoldTheMapAndNothingBeyond() {
		// The bounds are derived from the same coast dataset as CONFIG.
		GeographicBounds bounds = GeographicBounds.fromData(EarthGeoData.require(CONFIG));
		BlockCoordinate land = at(50.1, 10.0);
		// Adding 0.5 tests the centre of the land block.
		assertTrue(bounds.containsPoint(land.blockX() + 0.5, land.blockZ() + 0.5));
		// A point 100 blocks east of the east edge must fall outside the bounds.
		assertFalse(bounds.containsPoint(bounds.east() + 100, land.blockZ()));
	}
}
