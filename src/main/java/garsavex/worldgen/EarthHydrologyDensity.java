/*
 * Leaves terrain density unchanged in compute and instead supplies per-column freshwater samples
 * plus constrain methods that reshape a given density into river and lake beds, dry banks and bed
 * or side lining. Raw samples come from geographic hydrology through a per-thread LRU cache, then
 * are resolved by the bound terrain context, or under an inland policy above 0 by the wetland
 * resolver. bind must run before bindWetlands, and with a nonzero inland policy field needs
 * bindWetlands to have run. mapAll carries the bound contexts into its copy.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.geo.GeographicHydrology.Sample;
import garsavex.util.MathUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.StrictMath.tanh;

public final class EarthHydrologyDensity implements DensityFunction {

	/**
	 * Highest saved inland policy accepted; the codec range and the constructor check both use it.
	 */
	private static final int MAX_INLAND_POLICY = 6;
	public static final MapCodec<EarthHydrologyDensity> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
		GarsaVexConfig.CODEC.fieldOf("config").forGetter(EarthHydrologyDensity::config),
		HOLDER_HELPER_CODEC.fieldOf("input").forGetter(EarthHydrologyDensity::input),
		Codec.intRange(0, MAX_INLAND_POLICY).optionalFieldOf("inland_policy_version", 0).forGetter(EarthHydrologyDensity::inlandPolicyVersion)
	).apply(instance, EarthHydrologyDensity::new));

	private static final KeyDispatchDataCodec<EarthHydrologyDensity> HOLDER = KeyDispatchDataCodec.of(CODEC);

	private final GarsaVexConfig config;

	private final DensityFunction input;

	private final int inlandPolicyVersion;

	/**
	 * Volatile so a context stored later by bind or bindWetlands is visible to threads that read
	 * it afterwards.
	 */
	private volatile HydrologyTerrainContext terrain;

	private volatile LocalWetlandPoolResolver wetlands;

	private volatile RiverWaterLevels riverLevels;

	// Per-thread LRU cache of raw hydrology samples, keyed by canonical column.
	private static final ThreadLocal<LinkedHashMap<FieldKey, Sample>> FIELDS = ThreadLocal.withInitial(() ->
		new LinkedHashMap<>(512, 0.75f, true) {
			// The map is access-ordered (third constructor argument true), so once it holds more
			// than 4096 entries the least recently used sample is dropped.
			@Override protected boolean removeEldestEntry(Map.Entry<FieldKey, Sample> e) {
				return size() > 4096;
			}
		}
	);

	public EarthHydrologyDensity(GarsaVexConfig config, DensityFunction input) {
		this(config, input, 0, null, null, null);
	}

	public EarthHydrologyDensity(GarsaVexConfig config, DensityFunction input, int version) {
		this(config, input, version, null, null, null);
	}

	private EarthHydrologyDensity(
		GarsaVexConfig config,
		DensityFunction input,
		int version,
		HydrologyTerrainContext terrain,
		LocalWetlandPoolResolver wetlands,
		RiverWaterLevels riverLevels
	) {
		// A nonzero version also needs config.hydrologyVersion of at least min(2, version):
		// version 1 needs 1, versions 2 to 6 need 2.
		if (version < 0 || version > MAX_INLAND_POLICY || config.hydrologyVersion() < min(2, version)) {
			throw new IllegalArgumentException("Unsupported saved inland-water policy");
		}
		this.config = config;
		this.input = input;
		this.inlandPolicyVersion = version;
		this.terrain = terrain;
		this.wetlands = wetlands;
		this.riverLevels = riverLevels;
	}

	public GarsaVexConfig config() {
		return config;
	}

	public DensityFunction input() {
		return input;
	}

	public int inlandPolicyVersion() {
		return inlandPolicyVersion;
	}

	/**
	 * Version-0 copy that shares the bound terrain but has no wetlands or river levels; terrain()
	 * throws if bind has not run.
	 */
	public EarthHydrologyDensity legacyGuidance() {
		return inlandPolicyVersion == 0
			? this
			: new EarthHydrologyDensity(config, input, 0, terrain(), null, null);
	}

	/**
	 * Follows at most 32 nested holder wrappers to the function inside; a deeper chain throws
	 * instead of looping on.
	 */
	public static DensityFunction unwrap(DensityFunction value) {
		for (int i = 0; i < 32; i++) {
			if (!(value instanceof DensityFunctions.HolderHolder holder)) return value;
			value = holder.function().value();
		}
		throw new IllegalStateException("Excessively nested native density wrappers");
	}

	public void bind(HydrologyTerrainContext value) {
		if (terrain != null) throw new IllegalStateException("Freshwater seed context already bound");
		terrain = value;
	}

	public HydrologyTerrainContext terrain() {
		HydrologyTerrainContext context = terrain;
		if (context == null) {
			throw new IllegalStateException("Freshwater terrain context not initialized");
		}
		return context;
	}

	/**
	 * Requires bind first, since terrain() throws otherwise; version 0 binds nothing. Each Terrain
	 * built by the supplier takes its own approvedTerrain query, and river levels exist only from
	 * version 4.
	 */
	public synchronized void bindWetlands(long seed) {
		if (inlandPolicyVersion == 0) return;
		if (wetlands != null) throw new IllegalStateException("Wetland seed context already bound");
		HydrologyTerrainContext context = terrain();
		wetlands = EarthWetlandPools.create(1, config, seed, () -> new LocalWetlandPoolResolver.Terrain() {
			private final ApprovedTerrainQuery query = context.approvedTerrain();

			@Override public int firstAir(int x, int z) {
				return query.solidFirstAir(x, z);
			}

			@Override public int surfaceFirstAir(int x, int z) {
				return query.surfaceFirstAir(x, z);
			}

			@Override public boolean solidBlock(int x, int y, int z) {
				return query.solidBlock(x, y, z);
			}

			@Override public double detail(int x, int z) {
				return context.detail(x, z);
			}
		});
		if (inlandPolicyVersion >= 4) riverLevels = new RiverWaterLevels(this);
	}

	private LocalWetlandPoolResolver wetlands() {
		LocalWetlandPoolResolver value = wetlands;
		if (value == null) throw new IllegalStateException("Wetland context not bound after surface initialization");
		return value;
	}

	public Sample field(int x, int z) {
		Sample raw = rawField(x, z);
		if (inlandPolicyVersion == 0) {
			// Version 0 resolves through terrain only when hydrologyVersion is above 0; otherwise
			// influenced samples resolve inland and the rest go to the wetland resolver.
			return config.hydrologyVersion() > 0 ? terrain().resolve(x, z, raw) : raw;
		}
		return raw.influenced() ? terrain().resolveInland(x, z, raw) : wetlands().resolve(x, z, raw);
	}

	int retainedWaterHead(int x, int z) {
		Sample contained = retainedWater(x, z);
		// Integer.MIN_VALUE means no retained water; otherwise the head is rounded up, so 62.3
		// gives 63.
		return contained == null ? Integer.MIN_VALUE : (int) Math.ceil(contained.head());
	}

	Sample retainedWater(int x, int z) {
		Sample raw = rawField(x, z);
		if (!raw.water()) return null;
		// Only raw water samples are tried, and the result counts only if inland resolution still
		// reports water.
		Sample contained = terrain().resolveInland(x, z, raw);
		return contained.water() ? contained : null;
	}

	Sample selectedFreshwater(int x, int z) {
		return rawField(x, z);
	}

	RiverWaterLevels riverLevels() {
		RiverWaterLevels value = riverLevels;
		if (value == null) throw new IllegalStateException("River terrain profile not bound");
		return value;
	}

	private Sample rawField(int x, int z) {
		// With a nonzero wrap policy, x is mapped to its canonical value so wrapped copies of a
		// column share one cache entry; the config is part of the key so configs never share
		// samples.
		int canonicalX = config.wrapPolicy() == 0 ? x : EarthGeoData.require(config).canonicalX(x);
		return FIELDS.get().computeIfAbsent(new FieldKey(config, canonicalX, z), key -> {
			EarthGeoData data = EarthGeoData.require(config);
			// Outside the map or over sea: no freshwater influence.
			if (!data.contains(canonicalX, z) || !data.isLand(canonicalX, z)) {
				return new Sample(0, -8191.0, 0, 0, 0.0);
			}
			return GeographicHydrology.require(config.hydrologyId(), config.scale()).sample(config, canonicalX, z);
		});
	}

	public double bedFloor(int x, int z, Sample sample) {
		// Wetland samples (kind 4) take their floor from the wetland resolver under any inland
		// policy.
		if (inlandPolicyVersion > 0 && sample.kind() == 4) {
			return LocalWetlandPoolResolver.floorFor(sample);
		}
		double head = Math.ceil(sample.head());
		// The argument is (distance + 1) / max(2, depth): distance 3 and depth 4 give 1.0, and if
		// submerged is then 1 the floor sits the full depth below head - 0.5, while at 0 it sits
		// only a quarter of the depth below.
		double depth = sample.depth(), submerged = MathUtils.smoothstep((sample.distance() + 1.0) / Math.max(2.0, depth));
		double floor = head - 0.5 - depth * (0.25 + 0.75 * submerged);
		if (sample.water()) {
			floor += submerged * terrain().bedVariation(x, z, sample.depth());
		}
		// Negative distance, or zero when hydrologyVersion is above 0, replaces the bed shape with
		// a slope rising 0.55 per block: head 64 and distance -4 give 65.7.
		if (sample.distance() < 0.0 || config.hydrologyVersion() > 0 && sample.distance() == 0.0) {
			floor = head - 0.5 + -sample.distance() * 0.55;
		}
		double detail = terrain().detail(x, z) * 0.8;
		floor += detail;
		// Water floors stay at least 1.5 below the rounded head, plus 0.2 of the detail magnitude:
		// head 64 and detail 0.5 cap the floor at 62.4.
		return sample.water() ? min(floor, head - 1.5 - 0.2 * Math.abs(detail)) : floor;
	}

	private double dryBankGuidance(int x, int z, Sample current, double floor) {
		// Columns with zero inland correction weight take the version-0 result.
		if (inlandPolicyVersion > 0 && terrain().inlandCorrectionWeight(x, z) == 0.0) {
			return legacyGuidance().dryBankGuidance(x, z, current, floor);
		}
		// Argument (-distance - 3) / 5 is 0 at distance -3 and 1 at distance -8.
		double smoothing = MathUtils.smoothstep((-current.distance() - 3.0) / 5.0);
		if (smoothing <= 0.0) return floor;
		// Tent-weighted average of nearby influenced bank heights over a 9x9 window.
		double sum = 0.0, weight = 0.0;
		for (int dz = -4; dz <= 4; dz++) for (int dx = -4; dx <= 4; dx++) {
			Sample nearby = field(x + dx, z + dz);
			if (!nearby.influenced()) continue;
			// Tent weights run from 25 at the centre to 1 at the corners; the 81 field calls rely
			// on the raw-sample cache.
			int w = (5 - Math.abs(dx)) * (5 - Math.abs(dz));
			sum += w * (Math.ceil(nearby.head()) - 0.5 + max(0.0, -nearby.distance()) * 0.55);
			weight += w;
		}
		if (weight == 0.0) return floor;
		double smooth = sum / weight + terrain().detail(x, z) * 0.8;
		return floor + (smooth - floor) * smoothing;
	}

	public Column prepareColumn(int x, int z, Sample sample) {
		if (inlandPolicyVersion > 0 && sample.kind() == 4) {
			return new Column(sample, LocalWetlandPoolResolver.floorFor(sample), LocalWetlandPoolResolver.blendFor(sample), 0.0);
		}
		double floor = bedFloor(x, z, sample);
		// Argument (distance + 24) / 24 is 0 at distance -24 and 1 at distance 0.
		double blend = MathUtils.smoothstep((sample.distance() + 24.0) / 24.0);
		if (!sample.water() && blend > 0.0) {
			floor = dryBankGuidance(x, z, sample, floor);
			int originalFirstAir = terrain().firstAir(x, z);
			// Raises the floor toward the column's first air by the unblended share of the gap, so
			// dry columns far from water keep their terrain height.
			floor += (1.0 - blend) * max(0.0, originalFirstAir - floor);
		}
		if (config.hydrologyVersion() > 0) {
			int original = terrain().firstAir(x, z);
			Sample previous = rawField(x, z);
			// A lowered water head may only carve so far below the approved floor before fading out.
			if (sample.head() < previous.head() - 0.125) {
				// The approved floor is the lower of the first air and the floor the unresolved
				// raw sample would have produced.
				double approvedFloor = min(original, bedFloor(x, z, previous));
				double additional = approvedFloor - floor;
				// Argument (32 - additional) / 16 is 1 at 16 extra blocks of carving and 0 at 32;
				// below full suitability the floor slides back toward the first air and the blend
				// weakens.
				double suitability = MathUtils.smoothstep((32.0 - additional) / 16.0);
				if (suitability < 1.0) {
					floor = original + (floor - original) * suitability;
					blend *= suitability;
				}
			}
		}
		// Lining thickness is 3 + 0.6 * tanh(detail), so it stays between 2.4 and 3.6.
		return new Column(sample, floor, blend, 3.0 + 0.6 * tanh(terrain().detail(x, z)));
	}

	/**
	 * Returns 1 or 0 from the legacy decision unless the correction weight is positive and the
	 * intended decision differs; then legacy-on gives 1 - weight and legacy-off gives weight, so
	 * weight 0.3 turns 1 into 0.7.
	 */
	private double bedLiningWeight(int x, int z, double floor, boolean legacySupported) {
		if (inlandPolicyVersion == 0) return legacySupported ? 1.0 : 0.0;
		double weight = terrain().inlandCorrectionWeight(x, z);
		if (weight <= 0.0) return legacySupported ? 1.0 : 0.0;
		boolean intendedSupported = terrain().inlandLiningSupported(x, z, floor);
		if (legacySupported == intendedSupported) return legacySupported ? 1.0 : 0.0;
		return legacySupported ? 1.0 - weight : weight;
	}

	private double sideLiningWeight(int x, int z, double head, boolean legacySupported) {
		if (legacySupported) return 1.0;
		if (inlandPolicyVersion == 0) return 0.0;
		double weight = terrain().inlandCorrectionWeight(x, z);
		if (weight <= 0.0) return 0.0;
		// Side lining is added only where the approved solid first air reaches the head, scaled by
		// the correction weight.
		return terrain().approvedTerrain().solidFirstAir(x, z) >= head ? weight : 0.0;
	}

	public double constrain(DensityFunction.FunctionContext pos, double original) {
		Sample sample = field(pos.blockX(), pos.blockZ());
		if (!sample.influenced()) return original;
		// Cheap early exit before the column is prepared: positions more than 8 below head minus
		// depth keep their density.
		if (pos.blockY() < Math.ceil(sample.head()) - sample.depth() - 8.0) return original;
		return constrain(pos, original, prepareColumn(pos.blockX(), pos.blockZ(), sample));
	}

	public double constrain(DensityFunction.FunctionContext pos, double original, Column column) {
		if (config.hydrologyVersion() > 0 && column.blend() <= 0.0) return original;
		Sample sample = column.field();
		if (inlandPolicyVersion > 0 && sample.kind() == 4) {
			return LocalWetlandPoolResolver.constrain(pos.blockY(), original, sample);
		}
		double head = Math.ceil(sample.head()), depth = sample.depth();
		if (pos.blockY() < head - depth - 8.0) return original;

		double floor = column.floor();
		// The envelope is positive below the floor and negative above it: 10 blocks above gives
		// -1.2.
		double envelope = (floor - pos.blockY()) * 0.12;
		double blend = column.blend();
		// Water columns move toward min(original, envelope) by the blend; dry columns take the
		// minimum outright whenever blend is positive.
		double shaped = sample.water()
			? original + (min(original, envelope) - original) * blend
			: blend > 0.0 ? min(original, envelope) : original;

		if (sample.water()) {
			double thickness = column.thickness();
			// Positive only inside the slab from floor - thickness to floor; with floor 60,
			// thickness 3 and y 58 it is min(2, 1) * 0.12 = 0.12.
			double barrier = min(floor - pos.blockY(), pos.blockY() - (floor - thickness)) * 0.12;
			if (barrier > 0.0) {
				double lining = bedLiningWeight(
					pos.blockX(), pos.blockZ(), floor,
					config.hydrologyVersion() == 0 || terrain().firstAir(pos.blockX(), pos.blockZ()) > floor + 1.0);
				if (lining > 0.0) shaped = max(shaped, lining == 1.0 ? barrier : barrier * lining);
			}
		} else {
			if (blend > 0.0 && pos.blockY() < floor && pos.blockY() > floor - column.thickness()) {
				double lining = bedLiningWeight(
					pos.blockX(), pos.blockZ(), floor,
					terrain().firstAir(pos.blockX(), pos.blockZ()) > floor + 1.0);
				if (lining > 0.0) {
					double barrier = min(floor - pos.blockY(), pos.blockY() - (floor - column.thickness())) * 0.12 * blend;
					shaped = max(shaped, lining == 1.0 ? barrier : barrier * lining);
				}
			}
			// Near the edge (distance above -3), air positions between head and head - depth - 6
			// can be walled, fading from distance 0 to -3.
			if (sample.distance() > -3.0 && original <= 0.0 && pos.blockY() < head && pos.blockY() > head - depth - 6.0) {
				double lining = sideLiningWeight(
					pos.blockX(), pos.blockZ(), head,
					terrain().firstAir(pos.blockX(), pos.blockZ()) >= head);
				if (lining > 0.0) {
					double barrier = min(head - pos.blockY(), pos.blockY() - (head - depth - 6.0))
						* 0.12 * MathUtils.smoothstep((sample.distance() + 3.0) / 3.0);
					shaped = max(shaped, lining == 1.0 ? barrier : barrier * lining);
				}
			}
		}
		return shaped;
	}

	@Override public double compute(DensityFunction.FunctionContext pos) {
		// Returns the input unchanged; reshaping happens only through the constrain methods.
		return input.compute(pos);
	}

	@Override public void fillArray(double[] values, ContextProvider applier) {
		applier.fillAllDirectly(values, this);
	}

	/**
	 * Reads the context fields directly rather than through the throwing accessors, so unbound
	 * nulls carry over into the copy.
	 */
	@Override public DensityFunction mapAll(Visitor visitor) {
		return visitor.apply(new EarthHydrologyDensity(
			config,
			input.mapAll(visitor),
			inlandPolicyVersion,
			terrain,
			wetlands,
			riverLevels
		));
	}

	@Override public double minValue() { return input.minValue(); }
	@Override public double maxValue() { return input.maxValue(); }
	@Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return HOLDER; }

	public record Column(Sample field, double floor, double blend, double thickness) {}

	private record FieldKey(GarsaVexConfig config, int x, int z) {}

}
