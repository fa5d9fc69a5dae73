/*
 * Picks a biome for each four-block quart from Earth geographic data, with rules chosen by the
 * config's saved biome version. The constructor checks that the named biome entries are exactly
 * the set that version requires. getNoiseBiome runs its checks in a fixed order and returns at the
 * first match: the exterior ocean, missing or partial coverage, underground cells, hydrology,
 * shores, land and then ocean. Cells outside coverage or in kept underground bands defer to the
 * fallback source. The geographic bounds are computed on first use and cached, and each with
 * method builds a new instance through the validating constructor.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.compat.EarthIntegrationSettings;
import garsavex.config.GarsaVexConfig;
import garsavex.config.SurvivalPolicies;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicEnvironment;
import garsavex.geo.GeographicHydrology;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.worldgen.boundary.GeographicBounds;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouterData;

/**
 * Chooses biomes from Earth geography using a fixed set of named biome entries,
 * selected by the saved biome version. Cells without Earth coverage, and some
 * underground cells, use the fallback biome source.
 */
public final class EarthBiomeSource extends BiomeSource {
	/**
	 * Base entry names, present in every biome version's required set.
	 */
	public static final Set<String> REQUIRED = Set.of(
		"plains", "forest", "beach", "snowy_beach", "ocean", "deep_ocean",
		"cold_ocean", "deep_cold_ocean", "lukewarm_ocean", "deep_lukewarm_ocean",
		"frozen_ocean", "deep_frozen_ocean");
	/** Biome entries required by each saved biome version. */
	public static Set<String> required(int version) {
		// Additions are cumulative, so each version includes every earlier version's names.
		// Version 3 gives 12 base names, plus warm_ocean, the six version-2 forests and shores,
		// and desert, which is 20 in all. Versions 4, 6, 9, 12 and 13 add nothing.
		HashSet<String> names = new HashSet<>(REQUIRED);
		if (version >= 1) names.add("warm_ocean");
		if (version >= 2) names.addAll(Set.of("birch_forest", "dark_forest",
			"taiga", "snowy_taiga", "snowy_plains", "stony_shore"));
		if (version >= 3) names.add("desert");
		if (version >= 5) names.addAll(Set.of("meadow", "grove", "snowy_slopes",
			"jagged_peaks", "frozen_peaks", "stony_peaks"));
		if (version >= 7) names.add("savanna");
		if (version >= 8) names.addAll(Set.of("jungle", "sparse_jungle", "bamboo_jungle"));
		if (version >= 10) names.addAll(Set.of("swamp", "mangrove_swamp"));
		if (version >= 11) names.addAll(Set.of("river", "frozen_river"));
		return Set.copyOf(names);
	}

	/**
	 * Both policies default to 0 when absent and must lie in 0..1, and integrations default to
	 * LEGACY. The biomes map is keyed by the entry names used in getNoiseBiome.
	 */
	public static final MapCodec<EarthBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
		GarsaVexConfig.CODEC.fieldOf("config").forGetter(EarthBiomeSource::config),
		BiomeSource.CODEC.fieldOf("fallback").forGetter(EarthBiomeSource::fallback),
		Codec.unboundedMap(Codec.STRING, Biome.CODEC).fieldOf("biomes")
			.forGetter(EarthBiomeSource::entries),
		Codec.intRange(0, 1).optionalFieldOf("exterior_policy", 0)
			.forGetter(EarthBiomeSource::exteriorPolicy),
		Codec.intRange(0, 1).optionalFieldOf("naturalist_policy", 0)
			.forGetter(EarthBiomeSource::naturalistPolicy),
		EarthIntegrationSettings.CODEC.optionalFieldOf("optional_integrations", EarthIntegrationSettings.LEGACY)
			.forGetter(EarthBiomeSource::integrations)
	).apply(instance, EarthBiomeSource::new));

	private final GarsaVexConfig config;
	private final BiomeSource fallback;
	private final Map<String, Holder<Biome>> entries;
	private final int exteriorPolicy;
	private final int naturalistPolicy;
	private final EarthIntegrationSettings integrations;
	/**
	 * Lazily filled by geographicBounds. Concurrent callers may each compute it, and volatile
	 * makes a written value visible to other threads.
	 */
	private volatile GeographicBounds exteriorBounds;

	public EarthBiomeSource(
		GarsaVexConfig config,
		BiomeSource fallback,
		Map<String, Holder<Biome>> entries
	) {
		// The shorter constructors chain down, defaulting both policies to 0 and integrations to
		// LEGACY.
		this(config, fallback, entries, 0);
	}

	public EarthBiomeSource(
		GarsaVexConfig config,
		BiomeSource fallback,
		Map<String, Holder<Biome>> entries,
		int exteriorPolicy
	) {
		this(config, fallback, entries, exteriorPolicy, 0);
	}

	public EarthBiomeSource(
		GarsaVexConfig config,
		BiomeSource fallback,
		Map<String, Holder<Biome>> entries,
		int exteriorPolicy,
		int naturalistPolicy
	) {
		this(config, fallback, entries, exteriorPolicy, naturalistPolicy,
			EarthIntegrationSettings.LEGACY);
	}

	public EarthBiomeSource(
		GarsaVexConfig config,
		BiomeSource fallback,
		Map<String, Holder<Biome>> entries,
		int exteriorPolicy,
		int naturalistPolicy,
		EarthIntegrationSettings integrations
	) {
		// Policies are checked before any field is set, and they match the codec's 0..1 range.
		if (exteriorPolicy < 0 || exteriorPolicy > 1) {
			throw new IllegalArgumentException(
				"Unsupported saved exterior-ocean biome policy: " + exteriorPolicy
			);
		}
		if (naturalistPolicy < 0 || naturalistPolicy > 1) {
			throw new IllegalArgumentException(
				"Unsupported Naturalist wildlife policy: " + naturalistPolicy
			);
		}
		this.config = config;
		this.fallback = fallback;
		// Map.copyOf makes an unmodifiable copy and throws on null keys or values.
		this.entries = Map.copyOf(entries);
		this.exteriorPolicy = exteriorPolicy;
		this.naturalistPolicy = naturalistPolicy;
		this.integrations = Objects.requireNonNull(integrations);
		// The key set must equal the version's set exactly, so both missing and extra names are
		// rejected. For example, a version-11 source without "river" throws here.
		if (!entries.keySet().equals(required(config.biomeVersion()))) {
			throw new IllegalArgumentException("Earth biome source entries do not match saved biome profile "
				+ config.biomeVersion());
		}
	}

	public GarsaVexConfig config() { return config; }
	public BiomeSource fallback() { return fallback; }
	public Map<String, Holder<Biome>> entries() { return entries; }
	public int exteriorPolicy() { return exteriorPolicy; }
	public int naturalistPolicy() { return naturalistPolicy; }
	public EarthIntegrationSettings integrations() { return integrations; }

	/**
	 * The new config is checked against the same entries, so changing the biome version without
	 * matching entries throws. The new instance recomputes its bounds.
	 */
	public EarthBiomeSource withConfig(GarsaVexConfig value) {
		return new EarthBiomeSource(value, fallback, entries, exteriorPolicy,
			naturalistPolicy, integrations);
	}

	/**
	 * Returns this unchanged when the policy is already set, which avoids rebuilding and
	 * revalidating.
	 */
	public EarthBiomeSource withNaturalistPolicy(boolean enabled) {
		int policy = enabled ? 1 : 0;
		return policy == naturalistPolicy ? this : new EarthBiomeSource(
			config, fallback, entries, exteriorPolicy, policy, integrations);
	}

	public EarthBiomeSource withIntegrations(EarthIntegrationSettings options) {
		return integrations.equals(options) ? this : new EarthBiomeSource(
			config, fallback, entries, exteriorPolicy, naturalistPolicy, options);
	}

	/** Geographic bounds of the mapped area, computed once and cached. */
	public GeographicBounds geographicBounds() {
		GeographicBounds value = exteriorBounds;
		if (value == null) {
			exteriorBounds = value = EarthOceanConstraint.geographicBounds(config);
		}
		return value;
	}

	/**
	 * Used only with exterior policy 1. With wrap policy 0 the whole rectangle is tested at the
	 * block centre, and otherwise only north and south, because x wraps. For example, z = -1 with
	 * north 0 gives -0.5 < 0, which is exterior.
	 */
	public boolean exterior(int x, int z) {
		if (exteriorPolicy != 1) return false;
		GeographicBounds bounds = geographicBounds();
		return config.wrapPolicy() == 0
			? !bounds.containsPoint(x + 0.5, z + 0.5)
			: z + 0.5 < bounds.north() || z + 0.5 >= bounds.south();
	}

	/** True when the whole four-block quart lies outside the bounds. */
	public static boolean whollyExteriorQuart(
		GeographicBounds bounds,
		int quartX,
		int quartZ
	) {
		// Multiplying by 4L avoids int overflow for extreme quart indices. The quart spans the
		// half-open range [x, x+4), so quartX = -1 covers -4..-1 and lies wholly west of a west
		// edge at 0.
		long x = quartX * 4L;
		long z = quartZ * 4L;
		return x + 4 <= bounds.west() || x >= bounds.east()
			|| z + 4 <= bounds.north() || z >= bounds.south();
	}

	/** Geographic environment from saved data, or from climate noise on biome versions below 3. */
	public EarthClimate.Environment environment(int x, int z, Climate.Sampler noise) {
		// From version 3 the saved environment id drives climate. Below it, temperature, humidity
		// and weirdness noise are sampled at sea level at scaled block-centre coordinates.
		GeoCoordinate geo = EarthGeoData.require(config).mapper().blockCenterToGeo(x, z);
		if (config.biomeVersion() >= 3) {
			return EarthClimate.geographic(geo.latitude(), geo.longitude(),
				GeographicEnvironment.require(config.environmentId()));
		}
		var coordinates = EarthClimate.noiseCoordinates(x + 0.5, z + 0.5, config.scale());
		var pos = new DensityFunction.SinglePointContext(
			coordinates.x(), config.seaLevel(), coordinates.z()
		);
		return EarthClimate.sample(geo.latitude(), geo.longitude(),
			noise.temperature().compute(pos), noise.humidity().compute(pos),
			noise.weirdness().compute(pos));
	}

	/**
	 * Estimated water depth below sea level, in blocks; zero where the target
	 * terrain height is at or above the water surface.
	 */
	public double depthProxy(int x, int z, double distance, Climate.Sampler noise) {
		if (config.biomeVersion() >= 3) {
			GeoCoordinate geo = EarthGeoData.require(config).mapper().blockCenterToGeo(x, z);
			// Relief is 0.30 times a coherent field with the same wavelength and seed, taken from
			// the global climate variant from version 8. With sea level 63 and a target height of
			// 50, the depth is 63 - 0.5 - 50 = 12.5.
			double relief = 0.30
				* (config.biomeVersion() >= 8
					? EarthGlobalClimate.coherent(geo.latitude(), geo.longitude(), 480.0, 61957L)
					: EarthClimate.coherent(geo.latitude(), geo.longitude(), 480.0, 61957L));
			return Math.max(0.0, config.seaLevel() - 0.5
				- EarthTerrainDensity.targetHeight(distance, relief, config));
		}
		// Before version 3, erosion noise at the unscaled block corner stands in for relief.
		var pos = new DensityFunction.SinglePointContext(x, config.seaLevel(), z);
		return Math.max(0.0, config.seaLevel() - 0.5
			- EarthTerrainDensity.targetHeight(distance, noise.erosion().compute(pos), config));
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	/**
	 * Every fallback biome is included, because any cell can defer to the fallback. A holder
	 * without a registry key would throw while sorting.
	 */
	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// Distinct biomes, ordered by id for a stable order.
		return Stream.concat(entries.values().stream(), fallback.possibleBiomes().stream())
			.distinct()
			.sorted(Comparator.comparing(entry ->
				entry.unwrapKey().orElseThrow().location().toString()));
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler noise) {
		EarthGeoData data = EarthGeoData.require(config);
		if (data.cylinder() != null) {
			// In a cylinder world the quart x is folded in block units, so later sampling and
			// fallback calls use the folded index.
			quartX = data.cylinder().foldBlockX(quartX * 4) / 4;
		}
		// The exterior check comes before any data lookup, so wholly outside quarts become deep
		// ocean even without coverage.
		if (exteriorPolicy == 1 && whollyExteriorQuart(geographicBounds(), quartX, quartZ)) {
			return entries.get("deep_ocean");
		}

		// The quart centre is block +2, and the +0.5 then samples the centre of that block. For
		// example, quartX 3 gives x 14, sampled at 14.5.
		int x = quartX * 4 + 2;
		int z = quartZ * 4 + 2;
		// Influence scales coverage, and zero coverage hands the whole quart, at every height, to
		// the fallback.
		double coverage = data.coverage(x + 0.5, z + 0.5) * config.influence();
		if (coverage == 0) {
			return fallback.getNoiseBiome(quartX, quartY, quartZ, noise);
		}
		double distance = data.signedCoastDistanceAtCell(x, z);
		// Positive signed distance means land, and zero or negative means water.
		boolean land = distance > 0;

		if (quartY * 4 < -32) {
			// Below y=-32 the fallback's underground biome is kept: always for cave
			// biomes, always before version 9, and on version 9 for non-ocean land.
			Holder<Biome> deep = fallback.getNoiseBiome(quartX, quartY, quartZ, noise);
			// Only the path is compared, so the namespace is ignored.
			String deepId = deep.unwrapKey().orElseThrow().location().getPath();
			if (config.biomeVersion() < 9
				|| Set.of("lush_caves", "dripstone_caves", "deep_dark").contains(deepId)
				|| config.biomeVersion() == 9 && land && !deepId.contains("ocean")) {
				return deep;
			}
		}
		// With survival policies on, deep_dark from the fallback is kept for quartY -8 through -6,
		// which is y -32 to -24 inclusive, on every version.
		if (SurvivalPolicies.enabled(config.survivalVersion())
			&& quartY * 4 >= -32 && quartY * 4 <= -24) {
			Holder<Biome> deep = fallback.getNoiseBiome(quartX, quartY, quartZ, noise);
			if (deep.unwrapKey().orElseThrow().location().getPath().equals("deep_dark")) {
				return deep;
			}
		}

		// Humidity noise is only sampled for partial coverage or biome versions below 3.
		double humidity = coverage < 1 || config.biomeVersion() < 3
			? Climate.unquantizeCoord(noise.sample(quartX, quartY, quartZ).humidity()) : 0;
		// Partial coverage blends in the fallback through a humidity-shaped threshold between 0.01
		// and 0.99. At humidity 0 the threshold is 0.5, so coverage 0.4 falls back and 0.6 stays.
		if (coverage < 1 && coverage < 0.5 + 0.49 * StrictMath.tanh(4 * humidity)) {
			return fallback.getNoiseBiome(quartX, quartY, quartZ, noise);
		}

		// Raw latitude is read only by the version-0 land and ocean rules.
		double latitude = data.mapper().blockCenterToGeo(x, z).latitude();
		// Hydrology (sea cells and rivers) applies to land from biome version 11.
		double inlandCoherenceWeight = 0.0;
		if (land && config.biomeVersion() >= 11) {
			GeographicHydrology hydrology = GeographicHydrology.require(
				config.hydrologyId(), config.scale());
			GeographicHydrology.Sample water = hydrology.sample(config, x, z);
			// Water kind 3 is treated as sea.
			if (water.water() && water.kind() == 3) {
				EarthClimate.Environment sea = environment(x, z, noise);
				return entries.get(EarthClimate.oceanBiome(
					sea, water.depth(), sea.variety()));
			}
			// Water cells, and from version 13 river banks crossing this quart near the water head.
			if (water.water()
				|| config.biomeVersion() >= 13 && distance > 32.0
					&& quartY * 4 >= water.head() - 16.0
					&& hydrology.riverCrossesBankQuart(config, x, z, water)) {
				GeoCoordinate geo = data.mapper().blockCenterToGeo(x, z);
				GeographicMonthlyClimate.Fields climate = EarthGeographicClimate.fields(
					geo.latitude(), geo.longitude(), config);
				double variety = EarthGlobalClimate.coherent(
					geo.latitude(), geo.longitude(), 90.0, 5067188754743509332L);
				// A river is frozen only when temperature + 0.65 * variety is below 0 and
				// geographic temperature is enabled. For example, -0.3 + 0.65 * 0.2 = -0.17 gives
				// frozen_river.
				return entries.get(climate.temperature() + 0.65 * variety < 0
					&& config.climate().geographicTemperature()
						? "frozen_river" : "river");
			}
			// The weight feeds only the version-10+ ecosystem decision, and it stays 0 below
			// version 12.
			if (config.biomeVersion() >= 12) {
				inlandCoherenceWeight = AridBiomeCoherence.inlandWeight(
					config.biomeVersion(), distance, water);
			}
		}
		// From version 9, shores are land within 10.5 blocks. Earlier, they also reach into water
		// down to -2500/scale, for example -25 blocks at scale 100. The beach width below then
		// decides.
		boolean canBeShore = config.biomeVersion() >= 9
			? land && distance <= 10.5 : distance >= -2500.0 / config.scale();
		if (config.biomeVersion() >= 4 && canBeShore) {
			EarthClimate.Environment environment = environment(x, z, noise);
			if (distance <= EarthShoreRule.beachWidth(environment, x, z, config)) {
				return entries.get(EarthShoreRelief.estimate(
					data, config, x, z, environment, noise).rocky()
						? "stony_shore" : "beach");
			}
		}

		// Version branches run from newest to oldest, so each cell uses exactly one land rule.
		if (land) {
			if (config.biomeVersion() >= 7) {
				GeoCoordinate geo = data.mapper().blockCenterToGeo(x, z);
				String biome = config.biomeVersion() >= 10
					? EarthEcosystemClimate.decision(geo.latitude(), geo.longitude(), config,
						inlandCoherenceWeight).biome()
					: config.biomeVersion() >= 8
					? EarthGlobalClimate.landBiome(geo.latitude(), geo.longitude(), config)
					: EarthGeographicClimate.landBiome(geo.latitude(), geo.longitude(), config);
				return entries.get(biome);
			}
			if (config.biomeVersion() >= 3) {
				EarthClimate.Environment environment = environment(x, z, noise);
				String inland = EarthClimate.geographicLandBiome(environment);
				if (config.biomeVersion() >= 4) {
					// From version 5, mountain-field cells pick a biome from surface height and ridges.
					if (config.biomeVersion() >= 5) {
						GeoCoordinate geo = data.mapper().blockCenterToGeo(x, z);
						GeographicMountains.Fields guide =
							GeographicMountains.require(config.mountainId())
								.sample(geo.latitude(), geo.longitude());
						// Only cells with positive mountain strength use the height and ridge
						// rule, and the rest use the inland biome.
						if (guide.strength() > 0) {
							double height = EarthShoreRelief.surfaceHeight(
								data, config, x, z, environment, noise);
							double folded = NoiseRouterData.peaksAndValleys((float)
								EarthMountainTerrain.ridge(noise.weirdness(), x,
									config.seaLevel(), z, config));
							return entries.get(EarthMountainTerrain.biome(
								height, guide.strength(), folded, environment, config));
						}
					}
					return entries.get(inland);
				}
				// Version 3 shores: width grows with variety; rugged or rocky coasts become stony shore.
				double width = 2.5 + 2.0 * environment.variety();
				if (distance <= width) {
					double rugged = EarthTerrainDensity.coastRuggedness(
						noise.erosion().compute(new DensityFunction.SinglePointContext(
							x, config.seaLevel(), z)), environment.rockiness());
					// Stony shore is checked first. Shore cells that are neither stony nor qualify
					// as beach fall through to the inland biome.
					if (rugged > 0.68 || environment.rockiness() > 0.63) {
						return entries.get("stony_shore");
					}
					if (environment.variety() > 0.02 && rugged < 0.58) {
						return entries.get(environment.tundra() > 0.8
							? "snowy_beach" : "beach");
					}
				}
				return entries.get(inland);
			}
			if (config.biomeVersion() >= 2) {
				EarthClimate.Environment environment = environment(x, z, noise);
				// Version 2 uses a fixed 5-block shore, which is snowy from an effective latitude
				// of 67.5.
				if (distance <= 5) {
					return entries.get(environment.effectiveLatitude() >= 67.5
						? "snowy_beach" : "beach");
				}
				return entries.get(EarthClimate.landBiome(environment));
			}
			// Version 0 uses raw latitude and the humidity sampled above, which is always present
			// below version 3.
			if (distance <= 5) return entries.get(latitude >= 66 ? "snowy_beach" : "beach");
			return entries.get(humidity > 0.05 ? "forest" : "plains");
		}

		// Ocean variety comes from the environment from version 3 and from humidity noise on
		// versions 1 and 2.
		if (config.biomeVersion() >= 1) {
			EarthClimate.Environment environment = environment(x, z, noise);
			return entries.get(EarthClimate.oceanBiome(environment,
				depthProxy(x, z, distance, noise),
				config.biomeVersion() >= 3 ? environment.variety() : humidity));
		}
		// Version 0 chooses by latitude band and adds deep_ more than 48 blocks offshore. For
		// example, latitude 60 at distance -60 gives deep_cold_ocean.
		String ocean;
		if (latitude >= 66) ocean = "frozen_ocean";
		else if (latitude >= 55) ocean = "cold_ocean";
		else if (latitude < 43) ocean = "lukewarm_ocean";
		else ocean = "ocean";
		return entries.get((distance < -48 ? "deep_" : "") + ocean);
	}
}
