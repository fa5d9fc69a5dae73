/*
 * Holds the per-save policy for vanilla structures. Version 0 is the legacy state and may carry no
 * settings. Version 1 can turn filtering on or off, disable categories by id, and override the
 * region lists for the two temple categories. The compact constructor checks every combination and
 * normalizes the stored lists by sorting and copying them, so equal settings compare equal
 * whatever order they arrived in. The Category enum maps both config ids and vanilla structure
 * paths to categories through lookup maps built once at class initialization.
 */
package garsavex.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.worldgen.structures.GeographicStructureRegions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Per-save policy for geographic structures. */
public record GeographicStructureConfig(
        int policyVersion,
        boolean enabled,
        List<String> disabledCategories,
        Map<String, List<String>> regionOverrides) {
    /**
     * Version 0 with enabled false and nothing set. This is the only value the constructor accepts
     * at version 0.
     */
    public static final GeographicStructureConfig LEGACY =
            new GeographicStructureConfig(0, List.of(), Map.of());
    /**
     * Version 1, enabled, with no categories disabled and no region overrides, so regionsFor falls
     * back to the shipped defaults.
     */
    public static final GeographicStructureConfig RECOMMENDED =
            new GeographicStructureConfig(1, List.of(), Map.of());

    /**
     * The "enabled" field is written only when a version-1 policy is switched off. On read, a
     * missing field becomes version > 0. So version 1 enabled round-trips with no field and reads
     * back as true, and version 0 reads back as false.
     */
    public static final Codec<GeographicStructureConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 1).fieldOf("policy_version").forGetter(GeographicStructureConfig::policyVersion),
            Codec.BOOL.optionalFieldOf("enabled")
                    .forGetter(c -> c.policyVersion() > 0 && !c.enabled()
                            ? Optional.of(Boolean.FALSE) : Optional.empty()),
            Codec.STRING.listOf().optionalFieldOf("disabled_categories", List.of())
                    .forGetter(GeographicStructureConfig::disabledCategories),
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                    .optionalFieldOf("region_overrides", Map.of())
                    .forGetter(GeographicStructureConfig::regionOverrides)
    ).apply(i, (version, enabled, disabled, regions) -> new GeographicStructureConfig(
            version, enabled.orElse(version > 0), disabled, regions)));

    /**
     * Derives enabled from the version, so version 0 gives false and version 1 gives true.
     */
    public GeographicStructureConfig(int policyVersion, List<String> disabledCategories,
                                     Map<String, List<String>> regionOverrides) {
        this(policyVersion, policyVersion > 0, disabledCategories, regionOverrides);
    }

    public GeographicStructureConfig {
        Objects.requireNonNull(disabledCategories, "disabled structure categories");
        Objects.requireNonNull(regionOverrides, "structure region overrides");
        // At version 0, any enabled flag, disabled category or override is rejected, which keeps
        // LEGACY the only legacy value.
        if (policyVersion < 0 || policyVersion > 1 || (policyVersion == 0
                && (enabled || !disabledCategories.isEmpty() || !regionOverrides.isEmpty()))) {
            throw new IllegalArgumentException("Unsupported geographic structure policy settings");
        }
        // Rejects repeated ids by comparing the list size with its HashSet size, and rejects any
        // id missing from BY_ID.
        if (disabledCategories.size() > Category.values().length
                || new HashSet<>(disabledCategories).size() != disabledCategories.size()
                || disabledCategories.stream().anyMatch(id -> !Category.BY_ID.containsKey(id))) {
            throw new IllegalArgumentException("Unknown or duplicate structure category");
        }
        // Only two categories have region rules, so more than two keys must include an invalid
        // one. The loop below checks each key.
        if (regionOverrides.size() > 2) throw new IllegalArgumentException("Only temples have region overrides");

        TreeMap<String, List<String>> sortedRegions = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : regionOverrides.entrySet()) {
            Category category = Category.BY_ID.get(entry.getKey());
            List<String> regions = entry.getValue();
            // A key must be a temple category. Its list must be non-null, hold at most 64 entries,
            // have no duplicates, and contain only regions known to GeographicStructureRegions.
            if (category == null || !category.hasRegionRule() || regions == null
                    || regions.size() > 64
                    || new HashSet<>(regions).size() != regions.size()
                    || regions.stream().anyMatch(region -> region == null
                        || !GeographicStructureRegions.knownRegion(region))) {
                throw new IllegalArgumentException(
                        "Invalid temple region override for " + entry.getKey());
            }
            // Sorting makes the stored list independent of the input order.
            sortedRegions.put(entry.getKey(), regions.stream().sorted().toList());
        }
        // Reassigning the parameters in a compact constructor sets the record's stored components.
        disabledCategories = disabledCategories.stream().sorted().toList();
        regionOverrides = Map.copyOf(sortedRegions);
    }

    /**
     * Returns this when nothing changes. Enabling a version-0 policy returns RECOMMENDED instead,
     * because version 0 cannot be enabled.
     */
    public GeographicStructureConfig withEnabled(boolean value) {
        if (value == enabled) return this;
        if (policyVersion == 0) return RECOMMENDED;
        return new GeographicStructureConfig(policyVersion, value, disabledCategories, regionOverrides);
    }

    /**
     * Works on a set, so disabling a category twice leaves one entry. The constructor then
     * re-sorts the list.
     */
    public GeographicStructureConfig withCategory(Category category, boolean allowed) {
        if (policyVersion == 0) {
            throw new IllegalStateException("Choose geographic structure rules before editing categories");
        }
        HashSet<String> next = new HashSet<>(disabledCategories);
        if (allowed) next.remove(category.id());
        else next.add(category.id());
        return new GeographicStructureConfig(policyVersion, enabled, List.copyOf(next), regionOverrides);
    }

    public boolean allowsCategory(Category category) {
        return !disabledCategories.contains(category.id());
    }

    /** Explicit override or shipped default. */
    public List<String> regionsFor(Category category) {
        if (!category.hasRegionRule()) throw new IllegalArgumentException("The category has no region rule");
        List<String> explicit = regionOverrides.get(category.id());
        if (explicit != null) return explicit;
        return category == Category.DESERT_PYRAMIDS
                ? List.of("EGY")
                : List.of("central_america", "south_america", "sub_saharan_africa");
    }

    /**
     * Each category has a config id and one or more vanilla structure path names that belong to
     * it.
     */
    public enum Category {
        DESERT_PYRAMIDS("desert_pyramids", "desert_pyramid"),
        JUNGLE_TEMPLES("jungle_temples", "jungle_pyramid"),
        IGLOOS("igloos", "igloo"),
        SWAMP_HUTS("swamp_huts", "swamp_hut"),
        PILLAGER_OUTPOSTS("pillager_outposts", "pillager_outpost"),
        WOODLAND_MANSIONS("woodland_mansions", "mansion"),
        SHIPWRECKS("shipwrecks", "shipwreck", "shipwreck_beached"),
        OCEAN_RUINS("ocean_ruins", "ocean_ruin_cold", "ocean_ruin_warm"),
        OCEAN_MONUMENTS("ocean_monuments", "monument"),
        BURIED_TREASURES("buried_treasures", "buried_treasure"),
        RUINED_PORTALS("ruined_portals", "ruined_portal", "ruined_portal_desert",
                "ruined_portal_jungle", "ruined_portal_mountain", "ruined_portal_ocean",
                "ruined_portal_swamp"),
        MINESHAFTS("mineshafts", "mineshaft", "mineshaft_mesa"),
        ANCIENT_CITIES("ancient_cities", "ancient_city"),
        TRIAL_CHAMBERS("trial_chambers", "trial_chambers"),
        TRAIL_RUINS("trail_ruins", "trail_ruins");

        private static final Map<String, Category> BY_ID;
        private static final Map<String, Category> BY_STRUCTURE;
        static {
            HashMap<String, Category> ids = new HashMap<>();
            HashMap<String, Category> structures = new HashMap<>();
            for (Category category : values()) {
                ids.put(category.id, category);
                for (String path : category.structurePaths) structures.put(path, category);
            }
            BY_ID = Map.copyOf(ids);
            BY_STRUCTURE = Map.copyOf(structures);
        }

        private final String id;
        private final List<String> structurePaths;

        Category(String id, String... structurePaths) {
            this.id = id;
            this.structurePaths = List.of(structurePaths);
        }

        public String id() {
            return id;
        }

        public boolean hasRegionRule() {
            return this == DESERT_PYRAMIDS || this == JUNGLE_TEMPLES;
        }

        /**
         * Returns null when the path belongs to no category.
         */
        public static Category forVanillaStructure(String path) {
            return BY_STRUCTURE.get(path);
        }
    }
}
