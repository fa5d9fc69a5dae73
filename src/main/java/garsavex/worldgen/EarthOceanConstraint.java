/*
 * Wraps a terrain density function and keeps ocean columns from rising above the sea. Before biome
 * version 9, compute clamps density in ocean columns to a target surface height; from version 9
 * on, compute returns the input, and constrain and capInteriorMarineDensity apply the caps when
 * called. Each column is classified once per config and position and kept in a per-thread LRU
 * cache of 4096 entries, and wrapped worlds first fold x to a canonical value. With an exterior
 * policy of 1, everything outside the dataset's geographic bounds also counts as sea, capped so
 * that only the ground below seaLevel - 24 stays solid. codec() picks one of three dispatch codecs
 * by policy and biome version.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.boundary.GeographicBounds;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * exteriorPolicy is 0 (no exterior ocean) or 1 (sea outside the bounds), and the compact
 * constructor rejects any other value.
 */
public record EarthOceanConstraint(
    GarsaVexConfig config,
    DensityFunction input,
    DensityFunction erosion,
    int exteriorPolicy
) implements DensityFunction {
    /**
     * Three-argument form with policy 0, which the legacy codecs decode into.
     */
    public EarthOceanConstraint(
        final GarsaVexConfig config,
        final DensityFunction input,
        final DensityFunction erosion
    ) {
        this(config, input, erosion, 0);
    }

    public EarthOceanConstraint {
        if (exteriorPolicy < 0
            || exteriorPolicy > 1) {
            throw new IllegalArgumentException(
                "Unsupported saved exterior-ocean policy: " + exteriorPolicy
            );
        }
    }

    /**
     * Reads and writes only config, input and erosion, so every value decoded through it has
     * exteriorPolicy 0.
     */
    private static MapCodec<EarthOceanConstraint> legacyCodec() {
        return RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                GarsaVexConfig.CODEC.fieldOf("config").forGetter(EarthOceanConstraint::config),
                DensityFunction.HOLDER_HELPER_CODEC.fieldOf("input")
                    .forGetter(EarthOceanConstraint::input),
                DensityFunction.HOLDER_HELPER_CODEC.fieldOf("erosion")
                    .forGetter(EarthOceanConstraint::erosion)
            ).apply(instance, EarthOceanConstraint::new)
        );
    }

    /**
     * Both are built by legacyCodec with the same field layout and are separate objects behind
     * HOLDER and HOLDER_V2.
     */
    public static final MapCodec<EarthOceanConstraint> CODEC = legacyCodec();
    public static final MapCodec<EarthOceanConstraint> CODEC_V2 = legacyCodec();

    /**
     * Adds exterior_policy, and its range accepts only 1, which matches codec() returning
     * HOLDER_V3 only for policy 1.
     */
    public static final MapCodec<EarthOceanConstraint> CODEC_V3 = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
            GarsaVexConfig.CODEC.fieldOf("config").forGetter(EarthOceanConstraint::config),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("input")
                .forGetter(EarthOceanConstraint::input),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("erosion")
                .forGetter(EarthOceanConstraint::erosion),
            Codec.intRange(
                1,
                1
            )
                .fieldOf("exterior_policy")
                .forGetter(EarthOceanConstraint::exteriorPolicy)
        ).apply(instance, EarthOceanConstraint::new)
    );

    private static final KeyDispatchDataCodec<EarthOceanConstraint> HOLDER =
        KeyDispatchDataCodec.of(CODEC);

    private static final KeyDispatchDataCodec<EarthOceanConstraint> HOLDER_V2 =
        KeyDispatchDataCodec.of(CODEC_V2);
    private static final KeyDispatchDataCodec<EarthOceanConstraint> HOLDER_V3 =
        KeyDispatchDataCodec.of(CODEC_V3);

    /**
     * Bounds depend only on these three values, so configs that differ in anything else share one
     * entry.
     */
    private record BoundsKey(String dataset, double scale, int wrapPolicy) {
    }

    /** Small per-thread LRU cache of geographic bounds by dataset, scale and wrap policy. */
    private static final ThreadLocal<LinkedHashMap<BoundsKey, GeographicBounds>> EXTERIOR_BOUNDS =
        ThreadLocal.withInitial(() -> new LinkedHashMap<>(8, 0.75f, true) {
            // The map is access-ordered (third constructor argument true), so adding a ninth key
            // evicts the least recently used one.
            @Override
            protected boolean removeEldestEntry(
                final Map.Entry<BoundsKey, GeographicBounds> eldest
            ) {
                return size() > 8;
            }
        });

    /**
     * The key holds the whole config, so different configs never share column results; x is
     * already canonical in wrapped worlds.
     */
    private record Key(GarsaVexConfig config, int x, int z) {
    }

    /**
     * distance is the signed coast distance for ocean candidates and 0 for every other column.
     */
    private record Column(boolean ocean, double distance) {
    }

    /**
     * Each thread owns its own map of up to 4096 columns, so threads never touch one another's
     * entries.
     */
    private static final ThreadLocal<LinkedHashMap<Key, Column>> COLUMNS =
        ThreadLocal.withInitial(() -> new LinkedHashMap<>(512, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<Key, Column> eldest) {
                return size() > 4_096;
            }
        });

    private Column column(final int x, final int z) {
        // Folding x first lets every repeat of a column in a wrapped world hit the same cache
        // entry.
        final int canonicalX = config.wrapPolicy() == 0
            ? x
            : EarthGeoData.require(config).canonicalX(x);
        return COLUMNS.get().computeIfAbsent(
            new Key(config, canonicalX, z),
            key -> {
                final EarthGeoData data = EarthGeoData.require(config);
                // A column is an ocean candidate only when coverage times influence is exactly 1.0
                // and the dataset reports no land at that block.
                final boolean ocean =
                    data.coverage(canonicalX + 0.5, z + 0.5)
                            * config.influence()
                        == 1.0
                    && !data.isLand(canonicalX, z);
                // Coast distance is sampled only for candidates.
                final double distance = ocean
                    ? data.getSignedCoastDistance(canonicalX + 0.5, z + 0.5)
                    : 0.0;
                // Older biome versions only treat columns at least 1.5 blocks offshore as ocean.
                return new Column(
                    ocean && (config.biomeVersion() >= 9 || distance <= -1.5),
                    distance
                );
            }
        );
    }

    /** True for exterior columns and for fully covered, non-land ocean columns. */
    public boolean ocean(final int x, final int z) {
        if (exterior(x, z)) {
            return true;
        }
        return column(x, z).ocean();
    }

    /** Geographic footprint that must receive uniform exterior-ocean handling. */
    public GeographicBounds geographicBounds() {
        // Delegates to the cached static lookup with this instance's config.
        return geographicBounds(config);
    }

    /** Cached geographic bounds for the config's dataset, scale and wrap policy. */
    public static GeographicBounds geographicBounds(final GarsaVexConfig config) {
        final BoundsKey key = new BoundsKey(
            config.datasetId(),
            config.scale(),
            config.wrapPolicy()
        );
        // Bounds are built from the dataset the first time this thread sees a key and are reused
        // afterwards.
        return EXTERIOR_BOUNDS.get().computeIfAbsent(
            key,
            ignored -> GeographicBounds.fromData(EarthGeoData.require(config))
        );
    }

    /** True for a configured finite world's extrapolated outside, never for its continuous side. */
    public boolean exterior(final int x, final int z) {
        // Policy 0 never has an exterior, whatever the position.
        if (exteriorPolicy != 1) {
            return false;
        }

        final GeographicBounds bounds = geographicBounds();
        // Treat a horizontal cylinder's sides as a continuous interior.  Only the finite polar caps
        // cross an extrapolated, sea-filled exterior boundary.
        return config.wrapPolicy() == 0
            ? !bounds.containsPoint(x + 0.5, z + 0.5)
            : z + 0.5 < bounds.north() || z + 0.5 >= bounds.south();
    }

    /** Lowest y of the exterior ocean's water. */
    public int exteriorWaterMinY() {
        return config.seaLevel() - 24;
    }

    /**
     * Caps density in exterior columns so that only blocks below {@link #exteriorWaterMinY()}
     * stay solid.
     */
    public double exteriorDensity(
        final FunctionContext position,
        final double density
    ) {
        // The cap (seaLevel - 24.01 - y) * 0.1 is positive only up to seaLevel - 25; at sea level
        // 63, y 38 gets 0.099 and y 39 gets -0.001, and Math.min means the cap can only lower
        // density.
        return exterior(position.blockX(), position.blockZ())
            ? Math.min(
                density,
                (config.seaLevel() - 24.01 - position.blockY()) * 0.1
            )
            : density;
    }

    @Override
    public double compute(final FunctionContext position) {
        // From version 9, compute does no capping and returns the input density as is.
        if (config.biomeVersion() >= 9) {
            return input.compute(position);
        }
        return constrain(position, input.compute(position));
    }

    /** Applies the exterior and interior ocean caps to a density value. */
    public double constrain(final FunctionContext position, final double density) {
        // Exterior columns take precedence over every interior rule.
        if (exterior(position.blockX(), position.blockZ())) {
            return exteriorDensity(position, density);
        }
        if (config.biomeVersion() >= 9) {
            // Version 9+ caps only from seaLevel - 1 upward in ocean columns and leaves all lower
            // blocks untouched.
            if (
                position.blockY() >= config.seaLevel() - 1
                    && ocean(position.blockX(), position.blockZ())
            ) {
                return capInteriorMarineDensity(position.blockY(), density);
            }
            return density;
        }
        // The legacy path leaves everything more than 12 blocks below sea level alone, so the
        // deeper seabed is never altered.
        if (position.blockY() < config.seaLevel() - 12) {
            return density;
        }
        final Column column = column(position.blockX(), position.blockZ());
        if (!column.ocean()) {
            return density;
        }

        // The cap crosses zero at the target height derived from the column's offshore distance
        // and the erosion here, and falls 0.1 per block above it.
        final double surface = EarthTerrainDensity.targetHeight(
            column.distance(), erosion.compute(position),
            config
        );
        return Math.min(density, (surface - position.blockY()) * 0.1);
    }

    /** Keeps an already computed interior high-y section below the live marine ceiling. */
    public double capInteriorMarineDensity(final int y, final double density) {
        // The zero crossing sits at seaLevel - 1.01; at sea level 63, y 61 gets 0.099 and y 62
        // gets -0.001.
        return Math.min(density, (config.seaLevel() - 1.01 - y) * 0.1);
    }

    @Override
    public void fillArray(final double[] values, final ContextProvider applier) {
        // Fills each point by calling compute for it.
        applier.fillAllDirectly(values, this);
    }

    @Override
    public DensityFunction mapAll(final Visitor visitor) {
        // Rebuilds the wrapper with mapped children and the same config and policy, then passes
        // the new wrapper itself to the visitor.
        return visitor.apply(new EarthOceanConstraint(
            config,
            input.mapAll(visitor),
            erosion.mapAll(visitor),
            exteriorPolicy
        ));
    }

    @Override
    public double minValue() {
        // Every cap goes through Math.min and can only lower the input, so only the lower bound is
        // widened, down to at least -64.
        return Math.min(-64.0, input.minValue());
    }

    @Override
    public double maxValue() {
        return input.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Policy 1 always uses the V3 layout, which stores the policy; for policy 0 the holder
        // follows the biome version.
        return exteriorPolicy == 1
            ? HOLDER_V3
            : config.biomeVersion() >= 9 ? HOLDER_V2 : HOLDER;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * config.hashCode() + input.hashCode()) + erosion.hashCode();
    }
}
