/*
 * Rewrites the spawn list of the mod's mob categories to fit the habitat at the spawn block
 * instead of the biome alone. geographicPool drops listed species whose profile does not match the
 * site and adds species that spawn in this category in some other biome and do match.
 * readNativeEntries builds those candidates lazily, once per level, and BY_WORLD caches them.
 * Lists are returned as given outside aquatic categories, without policy version 2, or when the
 * passed list is not the biome's own.
 */
package garsavex.fabric.aquatic;

import garsavex.worldgen.EarthBiomeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

/**
 * Hybrid Aquatic keeps each species' global eligibility in biome data. Those native entries are merged once per
 * world, then the spawn pool is filtered by the habitat at the exact spawn position.
 */
public final class HybridAquaticSpawnPools {
    /**
     * Only mob categories whose names start with the mod's namespace and a colon are handled.
     */
    private static final String AQUATIC_GROUP = HybridAquaticPolicy.MOD_ID + ":";
    /**
     * Weak keys let an unloaded level's cache be dropped; the synchronized wrapper runs
     * computeIfAbsent under its lock, so concurrent first calls build the entries once.
     */
    private static final Map<ServerLevel, Map<MobCategory, CandidateEntries>> BY_WORLD =
            Collections.synchronizedMap(new WeakHashMap<>());

    private HybridAquaticSpawnPools() {
    }

    /**
     * When filtering removes and adds nothing, the original instance is returned rather than an
     * equal copy.
     */
    public static WeightedRandomList<MobSpawnSettings.SpawnerData> geographicPool(
            ServerLevel world,
            MobCategory group,
            BlockPos pos,
            Holder<Biome> biome,
            WeightedRandomList<MobSpawnSettings.SpawnerData> original
    ) {
        if (!group.getName().startsWith(AQUATIC_GROUP)) {
            return original;
        }
        EarthBiomeSource source = HybridAquaticPolicy.expandedSource(world);
        if (source == null) {
            return original;
        }
        // A null biome is resolved from the level at pos.
        Holder<Biome> local = biome == null ? world.getBiome(pos) : biome;
        // Identity comparison: only the biome's own list object for this group is rewritten; any
        // other list is passed back untouched.
        if (original != local.value().getMobSettings().getMobs(group)) {
            return original;
        }
        CandidateEntries entries = BY_WORLD
                .computeIfAbsent(world, HybridAquaticSpawnPools::readNativeEntries)
                .get(group);
        if (entries == null || entries.nativeEntries().isEmpty()) {
            return original;
        }
        HybridAquaticPolicy.Site site = HybridAquaticPolicy.site(world, source, pos, entries.habitats());
        if (site == null) {
            return original;
        }
        // Example: original [A without profile, B not matching] and natives [B, C] with C matching
        // give [A, C]; B is dropped and C, which this biome does not list, is added with its
        // merged native entry.
        ArrayList<MobSpawnSettings.SpawnerData> result = new ArrayList<>(original.unwrap().size());
        Set<EntityType<?>> retained = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MobSpawnSettings.SpawnerData entry : original.unwrap()) {
            HybridAquaticCatalog.Profile profile = HybridAquaticPolicy.profile(
                    BuiltInRegistries.ENTITY_TYPE.getKey(entry.type));
            if (profile == null || site.includes(profile)) {
                result.add(entry);
                retained.add(entry.type);
            }
        }
        for (Entry entry : entries.nativeEntries()) {
            // Types kept from original are skipped, so the biome's own entry wins and native
            // entries never duplicate a kept type.
            if (!retained.contains(entry.nativeEntry().type) && site.includes(entry.profile())) {
                result.add(entry.nativeEntry());
            }
        }
        return result.equals(original.unwrap()) ? original : WeightedRandomList.create(result);
    }

    /**
     * For each aquatic category, keeps biome entries whose type belongs to that category, has
     * positive weight and has a catalog profile, one per type, sorted by registry id so order does
     * not follow registry iteration; the union of their habitats becomes the relevant set for site
     * lookups. A category without such entries gets an empty list, which geographicPool skips.
     */
    private static Map<MobCategory, CandidateEntries> readNativeEntries(ServerLevel world) {
        Registry<Biome> biomes = world.registryAccess().registryOrThrow(Registries.BIOME);
        EnumMap<MobCategory, CandidateEntries> groups = new EnumMap<>(MobCategory.class);
        for (MobCategory group : MobCategory.values()) {
            if (!group.getName().startsWith(AQUATIC_GROUP)) {
                continue;
            }
            IdentityHashMap<EntityType<?>, MobSpawnSettings.SpawnerData> types = new IdentityHashMap<>();
            biomes.stream().forEach(biome -> {
                for (MobSpawnSettings.SpawnerData entry
                        : biome.getMobSettings().getMobs(group).unwrap()) {
                    if (entry.type.getCategory() != group || entry.getWeight().asInt() <= 0
                            || HybridAquaticPolicy.profile(BuiltInRegistries.ENTITY_TYPE.getKey(entry.type)) == null) {
                        continue;
                    }
                    types.merge(entry.type, entry, HybridAquaticSpawnPools::preferred);
                }
            });
            List<Entry> sorted = types.values().stream()
                    .sorted(Comparator.comparing(entry ->
                            BuiltInRegistries.ENTITY_TYPE.getKey(entry.type).toString()))
                    .map(entry -> new Entry(
                            entry,
                            HybridAquaticPolicy.profile(BuiltInRegistries.ENTITY_TYPE.getKey(entry.type))))
                    .toList();
            EnumSet<HybridAquaticCatalog.Habitat> habitats =
                    EnumSet.noneOf(HybridAquaticCatalog.Habitat.class);
            for (Entry entry : sorted) {
                habitats.addAll(entry.profile().habitats());
            }
            groups.put(group, new CandidateEntries(sorted, Set.copyOf(habitats)));
        }
        return Map.copyOf(groups);
    }

    /**
     * Merge for one type seen in several biomes: compares weight, then maxCount, then minCount and
     * keeps the lower entry, the earlier one on a full tie. Weights 5 and 10 keep the weight-5
     * entry; equal weights with maxCount 4 and 2 keep maxCount 2.
     */
    private static MobSpawnSettings.SpawnerData preferred(
            MobSpawnSettings.SpawnerData first,
            MobSpawnSettings.SpawnerData second
    ) {
        int order = Integer.compare(first.getWeight().asInt(), second.getWeight().asInt());
        if (order == 0) {
            order = Integer.compare(first.maxCount, second.maxCount);
        }
        if (order == 0) {
            order = Integer.compare(first.minCount, second.minCount);
        }
        return order <= 0 ? first : second;
    }

    private record Entry(MobSpawnSettings.SpawnerData nativeEntry, HybridAquaticCatalog.Profile profile) {
    }

    private record CandidateEntries(List<Entry> nativeEntries, Set<HybridAquaticCatalog.Habitat> habitats) {
    }
}
