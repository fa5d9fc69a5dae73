/*
 * Wraps another surface rule so that, under saved policy 1, the SAND it places becomes RED_SAND in
 * columns judged to be inland Australian desert, while policy 0 returns the wrapped rule
 * unchanged. The wrapper asks the wrapped rule first and works out eligibility once per column,
 * reusing it while x and z stay the same. Eligibility exits early on data bounds, full coverage,
 * land, coast distance and hydrology. It then samples ecosystems and the climate biome, and only
 * at the end runs a per-thread, LRU-cached Australia containment test.
 */
package garsavex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.structures.CapitalDataset;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

public final class AustralianRedSandRule extends SurfaceRules {
    /**
     * Serialized form: the config, an optional policy_version of 0 or 1 that defaults to 0 so data
     * saved without it keeps plain sand, and the wrapped rule under then_run.
     */
    public static final KeyDispatchDataCodec<Rule> CODEC = KeyDispatchDataCodec.of(
        RecordCodecBuilder.mapCodec(instance -> instance.group(
            GarsaVexConfig.CODEC.fieldOf("config").forGetter(Rule::config),
            Codec.intRange(0,1).optionalFieldOf("policy_version", 0).forGetter(Rule::policyVersion),
            RuleSource.CODEC.fieldOf("then_run").forGetter(Rule::thenRun)
        ).apply(instance, Rule::new)));

    private static final int TERRITORY_CACHE_LIMIT = 256;
    private record TerritoryKey(String geographicDataset, String countryDataset, double scale, int x, int z) {}
    /**
     * One access-ordered map per thread, so generation threads share no entries and need no
     * locking.
     */
    private static final ThreadLocal<LinkedHashMap<TerritoryKey, Boolean>> TERRITORY =
        ThreadLocal.withInitial(() -> new LinkedHashMap<>(TERRITORY_CACHE_LIMIT, 0.75F, true));

    public record Rule(GarsaVexConfig config, int policyVersion, RuleSource thenRun) implements RuleSource {
        /**
         * Defaults to policy 0, which leaves the wrapped rule's output untouched.
         */
        public Rule(GarsaVexConfig config, RuleSource thenRun) { this(config, 0, thenRun); }

        public Rule {
            Objects.requireNonNull(config);
            Objects.requireNonNull(thenRun);
            if(policyVersion < 0 || policyVersion > 1)
                throw new IllegalArgumentException("Unsupported saved Australian surface policy");
            // Policy 1 is accepted only with biome version 11, coast version 3, one of the three
            // listed scales and non-empty ecosystem, hydrology and village dataset ids; any other
            // profile fails construction.
            if(policyVersion == 1
                && (config.biomeVersion() != 11
                || config.coastVersion() != 3
                || (config.scale() != 543.0D && config.scale() != 326.0D && config.scale() != 217.0D)
                || config.ecosystemId().isEmpty() || config.hydrologyId().isEmpty()
                || config.villages().datasetId().isEmpty()))
                throw new IllegalArgumentException(
                    "Australian palette requires the explicit supported saved geographic profile");
        }

        @Override
        public KeyDispatchDataCodec<? extends RuleSource> codec() { return AustralianRedSandRule.CODEC; }

        @Override
        public SurfaceRule apply(Context context) {
            SurfaceRule nativeRule = thenRun.apply(context);
            if(policyVersion == 0) return nativeRule;
            return new SurfaceRule() {
                // Memo of the last column; hasColumn covers the first call, when lastX and lastZ
                // are still 0 and would otherwise falsely match column (0, 0).
                private boolean hasColumn;
                private int lastX;
                private int lastZ;
                private boolean eligible;

                @Override
                public BlockState tryApply(int x, int y, int z) {
                    BlockState original = nativeRule.tryApply(x, y, z);
                    // Only SAND is changed; null and every other state pass straight through
                    // without paying for the eligibility check.
                    if(original == null || !original.is(Blocks.SAND)) return original;
                    // Calls for different y in one column reuse the stored result, and a change of
                    // x or z recomputes it.
                    if(!hasColumn || x != lastX || z != lastZ) {
                        eligible = eligibleColumn(config, x, z);
                        lastX = x;
                        lastZ = z;
                        hasColumn = true;
                    }
                    return eligible ? Blocks.RED_SAND.defaultBlockState() : original;
                }
            };
        }
    }

    private static boolean australianTerritory(EarthGeoData data, GarsaVexConfig config, int x, int z) {
        // Dataset ids and scale are in the key because the same x and z map to different places
        // under other profiles.
        TerritoryKey key = new TerritoryKey(config.datasetId(), config.villages().datasetId(), config.scale(), x, z);
        LinkedHashMap<TerritoryKey, Boolean> cache = TERRITORY.get();
        Boolean cached = cache.get(key);
        if(cached != null) return cached;
        var r = AustralianRedSandPalette.columnRectangle(data.mapper(), x, z);
        // Tests the column's geographic rectangle against the AUS country of the village dataset.
        boolean selected = CapitalDataset.require(config.villages().datasetId()).country("AUS")
            .containsRectangle(r.west(), r.south(), r.east(), r.north());
        cache.put(key, selected);
        // Access-ordered map: the first key is the least recently used one
        while(cache.size() > TERRITORY_CACHE_LIMIT) cache.remove(cache.keySet().iterator().next());
        return selected;
    }

    private static boolean eligibleColumn(GarsaVexConfig config, int x, int z) {
        EarthGeoData data = EarthGeoData.require(config);
        // Coverage times influence must be exactly 1, so partial blend zones and any influence
        // below 1 keep ordinary sand.
        if(!data.contains(x,z) || data.coverage(x + 0.5D, z + 0.5D) * config.influence() != 1.0D || !data.isLand(x,z))
            return false;
        GeoCoordinate geo = data.mapper().blockCenterToGeo(x,z);
        double coast = data.getSignedCoastDistance(x + 0.5D, z + 0.5D);
        // Columns within 64 blocks of the coast stop here; NaN passes this comparison, but
        // AustralianRedSandPalette.eligible rejects it as non-finite.
        if(coast <= AustralianRedSandPalette.PROTECTED_COAST_BLOCKS) return false;
        GeographicHydrology.Sample water =
            GeographicHydrology.require(config.hydrologyId(), config.scale()).sample(config,x,z);
        if(water.influenced()) return false;
        GeographicEcosystems.Fields ecology =
            GeographicEcosystems.require(config.ecosystemId()).sample(geo.latitude(), geo.longitude());
        // Takes the largest of five wetland kinds, so any single one at 0.10 or more disqualifies
        // the column.
        double wet = Math.max(ecology.herbaceousWetland(), Math.max(ecology.forestedWetland(),
            Math.max(ecology.openWetland(), Math.max(ecology.seasonalWetland(), ecology.tropicalPeat()))));
        // Habitat throws on any non-finite field or one outside 0 to 1.
        AustralianRedSandPalette.Habitat habitat = new AustralianRedSandPalette.Habitat(ecology.desert(),
            ecology.ecoregion(13), ecology.tree(), ecology.cropland(), ecology.built(), ecology.water(),
            ecology.ice(), wet, ecology.mangrove());
        // The climate decision must itself choose the desert biome; this becomes
        // existingDesertDecision.
        boolean desert = EarthEcosystemClimate.decision(geo.latitude(), geo.longitude(), config).biome().equals("desert");
        // Coverage, land and hydrology were already checked above, so constants stand in for them;
        // territory is passed as true and checked afterwards.
        if(!AustralianRedSandPalette.eligible(true,true,true,coast,false,desert,habitat)) return false;
        // Runs last so the territory cache only sees columns that passed every other gate.
        return australianTerritory(data, config, x, z);
    }

    private AustralianRedSandRule() {}
}
