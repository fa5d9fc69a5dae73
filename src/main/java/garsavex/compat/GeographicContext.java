/*
 * Maps a block position in an Earth-generated overworld to a canonical block x, the given z and a
 * latitude and longitude, and then answers climate, ecosystem, mountain and water questions for
 * that point. The world-based factory returns empty outside the overworld or when the generator's
 * biome source is not an EarthBiomeSource. The source-based factory returns empty where coverage
 * is zero or no climate dataset id is set. Each query looks up its dataset again from the source's
 * config by id.
 */
package garsavex.compat;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicHydrology;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.worldgen.EarthBiomeSource;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public record GeographicContext(EarthBiomeSource source, int x, int z,
		double latitude, double longitude) {
	public static Optional<GeographicContext> at(ServerLevelAccessor world, BlockPos position) {
		ServerLevel serverWorld = world.getLevel();
		if (!serverWorld.dimension().equals(Level.OVERWORLD)
				|| !(serverWorld.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource source))
			return Optional.empty();
		return at(source, position);
	}

	public static Optional<GeographicContext> at(EarthBiomeSource source, BlockPos position) {
		EarthGeoData geography = EarthGeoData.require(source.config());
		// Only x is passed through canonicalX; z is used as given.
		int x = geography.canonicalX(position.getX()), z = position.getZ();
		// Coverage is sampled at the block centre, for example (10.5, -3.5) for block (10, -3).
		if (geography.coverage(x + 0.5, z + 0.5) <= 0.0
				|| source.config().climate().datasetId().isEmpty()) return Optional.empty();
		GeoCoordinate coordinate = geography.mapper().blockCenterToGeo(x, z);
		return Optional.of(new GeographicContext(source, x, z,
				coordinate.latitude(), coordinate.longitude()));
	}

	public EarthIntegrationSettings settings() {
		return source.integrations();
	}

	/**
	 * For contexts built by at(), the climate dataset id is known to be non-empty; month is passed
	 * to the sampler unchanged.
	 */
	public GeographicMonthlyClimate.Fields climate(int month) {
		return GeographicMonthlyClimate
				.require(source.config().climate().datasetId()).sample(latitude, longitude, month);
	}

	public GeographicMonthlyClimate.Fields referenceClimate() {
		return climate(source.config().climate().referenceMonth());
	}

	/**
	 * An empty ecosystem id means the feature is off, so the result is empty and no dataset is
	 * looked up.
	 */
	public Optional<GeographicEcosystems.Fields> ecosystem() {
		String id = source.config().ecosystemId();
		return id.isEmpty() ? Optional.empty() : Optional.of(GeographicEcosystems
				.require(id).sample(latitude, longitude));
	}

	public Optional<GeographicMountains.Fields> mountains() {
		String id = source.config().mountainId();
		return id.isEmpty() ? Optional.empty() : Optional.of(GeographicMountains
				.require(id).sample(latitude, longitude));
	}

	public enum WaterBody { OCEAN, RIVER, LAKE, INLAND_SEA, LAND }

	/**
	 * The land test comes first, so hydrology is only sampled on land. Kind codes other than 1, 2
	 * and 3 fall back to LAND, so a land block whose water kind is 2 gives LAKE.
	 */
	public WaterBody waterBody() {
		GarsaVexConfig config = source.config();
		if (!EarthGeoData.require(config).isLand(x, z)) return WaterBody.OCEAN;
		if (config.hydrologyId().isEmpty()) return WaterBody.LAND;
		var water = GeographicHydrology
				.require(config.hydrologyId(), config.scale()).sample(config, x, z);
		if (!water.water()) return WaterBody.LAND;
		return switch (water.kind()) {
			case 1 -> WaterBody.RIVER;
			case 2 -> WaterBody.LAKE;
			case 3 -> WaterBody.INLAND_SEA;
			default -> WaterBody.LAND;
		};
	}
}
