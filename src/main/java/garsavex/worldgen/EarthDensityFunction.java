/*
 * Density function that blends vanilla terrain with terrain built from geographic data, using a
 * per-column weight. compute fetches a Column for the block's x and z from a thread-local LRU
 * store and returns vanilla where the weight is 0. Otherwise it picks lowland, coastal or general
 * density from EarthTerrainDensity by config.coastVersion() and the signed coast distance, then
 * blends with vanilla when the weight is fractional. Each thread's store reloads geo data only
 * when the requested config stops being equal to the last one it saw.
 */
package garsavex.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicEnvironment;
import garsavex.util.MathUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

public record EarthDensityFunction(
        GarsaVexConfig config,
        DensityFunction vanilla,
        DensityFunction relief,
        DensityFunction detail,
        DensityFunction landOffset) implements DensityFunction {
    public EarthDensityFunction(GarsaVexConfig config, DensityFunction vanilla, DensityFunction relief, DensityFunction detail) {
        this(config, vanilla, relief, detail, DensityFunctions.constant(0));
    }
    /**
     * land_offset is optional and defaults to constant 0, the same as the four-argument
     * constructor, so data without that field still decodes.
     */
    public static final MapCodec<EarthDensityFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            GarsaVexConfig.CODEC.fieldOf("config").forGetter(EarthDensityFunction::config),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("vanilla").forGetter(EarthDensityFunction::vanilla),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("relief").forGetter(EarthDensityFunction::relief),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("detail").forGetter(EarthDensityFunction::detail),
            DensityFunction.HOLDER_HELPER_CODEC.optionalFieldOf("land_offset", DensityFunctions.constant(0))
                    .forGetter(EarthDensityFunction::landOffset)).apply(instance, EarthDensityFunction::new));
    private static final KeyDispatchDataCodec<EarthDensityFunction> HOLDER = KeyDispatchDataCodec.of(CODEC);

    private static final int COLUMN_LIMIT = 4096;
    /**
     * Per-column values that do not depend on y, so one entry serves every height in the column.
     */
    private record Column(double weight, double distance, double rockiness, double inlandDepth) {}

    private static final class LocalColumns {
        private GarsaVexConfig config;
        private EarthGeoData data;
        private final Long2ObjectLinkedOpenHashMap<Column> columns = new Long2ObjectLinkedOpenHashMap<>(512);

        Column get(GarsaVexConfig requestedConfig, int x, int z) {
            // An equal but distinct config only swaps the reference and keeps cached columns. A
            // non-equal one reloads geo data and clears the cache; on first use config is null, so
            // equals fails and data loads.
            if (requestedConfig != config) {
                if (!requestedConfig.equals(config)) {
                    data = EarthGeoData.require(requestedConfig);
                    columns.clear();
                }
                config = requestedConfig;
            }
            // x is canonicalized before building the key so equivalent x positions share one
            // entry; ChunkPos.asLong packs block coordinates here.
            x = data.canonicalX(x);
            long key = ChunkPos.asLong(x, z);
            // getAndMoveToLast marks a hit as most recent, so removeFirst below drops the least
            // recently used column once the map passes 4096 entries.
            Column cached = columns.getAndMoveToLast(key);
            if (cached != null) return cached;
            double blockX = x + .5, blockZ = z + .5;
            double weight = data.coverage(blockX, blockZ) * config.influence();
            // Coast distance is looked up only where the weight is nonzero, because compute
            // returns vanilla alone otherwise.
            double distance = weight == 0 ? 0 : data.signedCoastDistanceAtCell(x, z);
            double rockiness = 0;
            double inlandDepth = 0;
            // These conditions match the ones that select lowland or coastal density in compute,
            // so climate sampling runs only where those branches can use it.
            if (distance > 0 && (config.coastVersion() >= 2 || (config.coastVersion() == 1 && distance < 64))) {
                GeoCoordinate coordinate = data.mapper().blockCenterToGeo(x, z);
                rockiness = EarthClimate.geographic(coordinate.latitude(), coordinate.longitude(), GeographicEnvironment.require(config.environmentId())).rockiness();
                // A distance of 32 or more is used directly as inland depth. Nearer the coast,
                // depth is sampled around the point, and any sample outside the data reads as -1.
                inlandDepth = distance >= 32 ? distance : EarthTerrainDensity.inlandDepth(blockX, blockZ, (sampleX, sampleZ) ->
                        data.contains((int) Math.floor(sampleX), (int) Math.floor(sampleZ)) ? data.getSignedCoastDistance(sampleX, sampleZ) : -1);
            }
            cached = new Column(weight, distance, rockiness, inlandDepth);
            columns.putAndMoveToLast(key, cached);
            if (columns.size() > COLUMN_LIMIT) columns.removeFirst();
            return cached;
        }
    }

    private static final ThreadLocal<LocalColumns> COLUMNS = ThreadLocal.withInitial(LocalColumns::new);

    @Override
    public double compute(FunctionContext position) {
        Column column = COLUMNS.get().get(config, position.blockX(), position.blockZ());
        double weight = column.weight();
        if (weight == 0) return vanilla.compute(position);

        double distance = column.distance();
        double earth;
        if (config.coastVersion() >= 2 && distance > 0)
            earth = EarthTerrainDensity.lowlandDensity(position.blockY(), distance,
                    relief.compute(position), detail.compute(position), landOffset.compute(position), config,
                    column.rockiness(), column.inlandDepth());
        else if (config.coastVersion() == 1 && distance > 0 && distance < 64)
            earth = EarthTerrainDensity.coastalDensity(position.blockY(), distance,
                    relief.compute(position), detail.compute(position), config,
                    column.rockiness(), column.inlandDepth());
        else
            earth = EarthTerrainDensity.density(position.blockY(), distance,
                    relief.compute(position), detail.compute(position), config);
        // Weight 1 skips vanilla entirely; weight .25 gives 75% vanilla and 25% Earth density.
        return weight == 1 ? earth : MathUtils.lerp(weight, vanilla.compute(position), earth);
    }

    /**
     * Fills the array one point at a time through compute, so the column cache serves every cell.
     */
    @Override public void fillArray(double[] values, ContextProvider applier) { applier.fillAllDirectly(values, this); }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Maps every child density function and keeps the same config.
        return visitor.apply(new EarthDensityFunction(config, vanilla.mapAll(visitor), relief.mapAll(visitor),
                detail.mapAll(visitor), landOffset.mapAll(visitor)));
    }

    @Override
    public double minValue() { return Math.min(-64, vanilla.minValue()); }

    @Override
    public double maxValue() { return Math.max(64, vanilla.maxValue()); }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() { return HOLDER; }
}
