/*
 * Adds mountain uplift and surface roughness to a baseline density on land columns, weighted by
 * geographic coverage and the strength of a sampled mountain guide. Per-column guidance is
 * computed once per canonical column and cached in a per-thread LRU map, while the uplift, fold
 * and detail terms are evaluated per position. Summit policy 2 also subtracts a shoulder term from
 * a MountainSummitContext that is attached afterwards with bindSummitContext; compute throws if
 * that context is still missing when a column needs it. Results are clamped to the range -64 to
 * 64.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicMountains;
import garsavex.util.MathUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouterData;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.StrictMath.tanh;

public record EarthMountainDensity(
	GarsaVexConfig config,
	DensityFunction baseline,
	DensityFunction erosion,
	DensityFunction ridges,
	DensityFunction landOffset,
	DensityFunction detail,
	int summitPolicyVersion,
	MountainSummitContext summitContext
) implements DensityFunction {

	public EarthMountainDensity(
		GarsaVexConfig config,
		DensityFunction baseline,
		DensityFunction erosion,
		DensityFunction ridges,
		DensityFunction landOffset,
		DensityFunction detail,
		int summitPolicyVersion
	) {
		this(config, baseline, erosion, ridges, landOffset, detail, summitPolicyVersion, null);
	}

	public EarthMountainDensity(
		GarsaVexConfig config,
		DensityFunction baseline,
		DensityFunction erosion,
		DensityFunction ridges,
		DensityFunction landOffset,
		DensityFunction detail
	) {
		this(config, baseline, erosion, ridges, landOffset, detail, 0);
	}

	/**
	 * Only policies 0 and 2 are accepted, and 2 requires biomeVersion 8 or higher; the codec range
	 * allows 1, which is then rejected here.
	 */
	public EarthMountainDensity {
		if ((summitPolicyVersion != 0 && summitPolicyVersion != 2)
			|| (summitPolicyVersion > 0 && config.biomeVersion() < 8)) {
			throw new IllegalArgumentException("Unsupported saved mountain summit policy");
		}
	}

	public static final MapCodec<EarthMountainDensity> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
		GarsaVexConfig.CODEC.fieldOf("config").forGetter(EarthMountainDensity::config),
		DensityFunction.HOLDER_HELPER_CODEC.fieldOf("baseline").forGetter(EarthMountainDensity::baseline),
		DensityFunction.HOLDER_HELPER_CODEC.fieldOf("erosion").forGetter(EarthMountainDensity::erosion),
		DensityFunction.HOLDER_HELPER_CODEC.fieldOf("ridges").forGetter(EarthMountainDensity::ridges),
		DensityFunction.HOLDER_HELPER_CODEC.fieldOf("land_offset").forGetter(EarthMountainDensity::landOffset),
		DensityFunction.HOLDER_HELPER_CODEC.fieldOf("detail").forGetter(EarthMountainDensity::detail),
		Codec.intRange(0, 2).optionalFieldOf("summit_policy_version", 0)
			.forGetter(EarthMountainDensity::summitPolicyVersion)
	).apply(instance, EarthMountainDensity::new));
	private static final KeyDispatchDataCodec<EarthMountainDensity> HOLDER = KeyDispatchDataCodec.of(CODEC);

	/**
	 * The policy is part of the key because the cached summit weight depends on it.
	 */
	private record Key(GarsaVexConfig config, int x, int z, int summitPolicyVersion) {}
	private record Column(double weight, double distance, GeographicMountains.Fields guide, double summitWeight) {}

	// Per-thread LRU cache of per-column mountain guidance.
	private static final ThreadLocal<LinkedHashMap<Key, Column>> COLUMNS = ThreadLocal.withInitial(() ->
		new LinkedHashMap<>(512, 0.75f, true) {
			@Override protected boolean removeEldestEntry(Map.Entry<Key, Column> e) {
				return size() > 4096;
			}
		}
	);

	/**
	 * Zero coverage, or a coast distance of zero or less, yields zero weight with a null guide;
	 * sampleMountain tests the weight first, so that guide is never read.
	 */
	private Column column(int x, int z) {
		int canonicalX = config.wrapPolicy() == 0 ? x : EarthGeoData.require(config).canonicalX(x);
		return COLUMNS.get().computeIfAbsent(new Key(config, canonicalX, z, summitPolicyVersion), key -> {
			EarthGeoData data = EarthGeoData.require(config);
			double weight = data.coverage(canonicalX + 0.5, z + 0.5) * config.influence();
			if (weight == 0.0) return new Column(0.0, 0.0, null, 0.0);
			double distance = data.getSignedCoastDistance(canonicalX + 0.5, z + 0.5);
			if (distance <= 0.0) return new Column(0.0, distance, null, 0.0);
			GeoCoordinate geo = data.mapper().blockCenterToGeo(canonicalX, z);
			GeographicMountains.Fields guide = GeographicMountains.require(config.mountainId())
				.sample(geo.latitude(), geo.longitude());
			// The summit weight is computed only under a nonzero policy and a guide of nonzero
			// strength.
			double summitWeight = summitPolicyVersion == 0 || guide.strength() == 0.0 ? 0.0
				: EarthMountainTerrain.summitWeight(distance, geo.latitude(), geo.longitude(), config.scale());
			return new Column(weight, distance, guide, summitWeight);
		});
	}

	@Override
	public double compute(DensityFunction.FunctionContext pos) {
		return sampleMountain(pos, true);
	}

	double unshapedSample(DensityFunction.FunctionContext pos) {
		return sampleMountain(pos, false);
	}

	/**
	 * roundSummit is false for unshapedSample, which leaves out the summit shoulder.
	 */
	private double sampleMountain(DensityFunction.FunctionContext pos, boolean roundSummit) {
		double base = baseline.compute(pos);
		Column column = column(pos.blockX(), pos.blockZ());
		if (column.weight() == 0.0 || column.guide().strength() == 0.0) return base;

		double fold = NoiseRouterData.peaksAndValleys((float) EarthMountainTerrain.ridge(
			ridges, pos.blockX(), pos.blockY(), pos.blockZ(), config));
		double uplift = EarthMountainTerrain.uplift(column.distance(), erosion.compute(pos), fold,
			landOffset.compute(pos), column.guide(), config);
		// The uplift is limited against the height offset by ten times the baseline.
		uplift = EarthMountainTerrain.limitUplift(pos.blockY() + base * 10.0, uplift);

		// Roughness uses 0.06 from biomeVersion 6 and 0.22 before, and tanh(distance / 4) fades it
		// near the coast: distance 4 keeps about 0.76.
		double rough = (config.biomeVersion() >= 6 ? 0.06 : 0.22) * column.guide().strength()
			* config.detailStrength() * tanh(column.distance() / 4.0)
			* tanh(detail.compute(pos));
		double density = base + column.weight() * (uplift * 0.1 + rough);
		if (roundSummit && summitPolicyVersion == 2 && column.summitWeight() > 0.0) {
			if (summitContext == null) throw new IllegalStateException("Seeded summit policy has no world context");
			// The shoulder is sampled at the canonical x, matching the cache key.
			int x = config.wrapPolicy() == 0 ? pos.blockX()
				: EarthGeoData.require(config).canonicalX(pos.blockX());
			density -= column.weight() * column.summitWeight()
				* summitContext.shoulder(x, pos.blockY(), pos.blockZ()) * 0.1;
		}
		return MathUtils.clamp(density, -64.0, 64.0);
	}

	@Override public void fillArray(double[] values, ContextProvider applier) {
		applier.fillAllDirectly(values, this);
	}

	/**
	 * The bound summit context is kept in the mapped copy.
	 */
	@Override public DensityFunction mapAll(Visitor visitor) {
		return visitor.apply(new EarthMountainDensity(
			config,
			baseline.mapAll(visitor),
			erosion.mapAll(visitor),
			ridges.mapAll(visitor),
			landOffset.mapAll(visitor),
			detail.mapAll(visitor),
			summitPolicyVersion,
			summitContext
		));
	}

	/**
	 * Only a policy-2 instance without a context is rebuilt; anything else, including an already
	 * bound instance, is returned as given, and wrapped functions are not searched.
	 */
	public static DensityFunction bindSummitContext(DensityFunction function, MountainSummitContext context) {
		if (function instanceof EarthMountainDensity mountain
			&& mountain.summitPolicyVersion == 2
			&& mountain.summitContext == null) {
			return new EarthMountainDensity(
				mountain.config,
				mountain.baseline,
				mountain.erosion,
				mountain.ridges,
				mountain.landOffset,
				mountain.detail,
				mountain.summitPolicyVersion,
				context
			);
		}
		return function;
	}

	/**
	 * Bounds cover at least the clamp range, widened by the baseline's own bounds.
	 */
	@Override public double minValue() { return min(-64.0, baseline.minValue()); }
	@Override public double maxValue() { return max(64.0, baseline.maxValue()); }
	@Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return HOLDER; }
}
