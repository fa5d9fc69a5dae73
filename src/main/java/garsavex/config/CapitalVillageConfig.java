/*
 * Bundles a world's saved capital village settings: the dataset hash, the national toggle, a
 * search radius, a planner policy number, the ordinary villages toggle, and three nested policies
 * for regional villages, geographic structures and settlements. The shorter constructors chain
 * down to the full one, each supplying a nested config's legacy value in turn, and the codec fills
 * matching defaults for missing fields. The compact constructor ties the nested policies to this
 * record: each regional, structure or settlement feature needs a non-empty dataset, and the
 * regional and settlement policies also need a suitable planner version. Withers rebuild the
 * record through that check, so an invalid combination throws instead of being stored.
 */
package garsavex.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Saved capital village settings, including regional, geographic structure and settlement policies.
 */
public record CapitalVillageConfig(String datasetId, boolean enabled, double searchRadiusKm,
        int policyVersion, boolean ordinaryVillages,
        RegionalVillageConfig regional, GeographicStructureConfig geographicStructures,
        CapitalSettlementConfig settlement) {

    /**
     * Highest planner policy accepted by both the codec and the constructor.
     */
    public static final int LARGER_VILLAGE_POLICY = 4;

    /** Defaults the settlement policy to the legacy one. */
    public CapitalVillageConfig(String datasetId, boolean enabled, double searchRadiusKm,
            int policyVersion, boolean ordinaryVillages, RegionalVillageConfig regional,
            GeographicStructureConfig geographicStructures) {
        this(datasetId, enabled, searchRadiusKm, policyVersion,
                ordinaryVillages, regional, geographicStructures,
                CapitalSettlementConfig.LEGACY);
    }

    /** Defaults the geographic structure policy to the legacy one. */
    public CapitalVillageConfig(String datasetId, boolean enabled, double searchRadiusKm,
            int policyVersion, boolean ordinaryVillages, RegionalVillageConfig regional) {
        this(datasetId, enabled, searchRadiusKm, policyVersion,
                ordinaryVillages, regional, GeographicStructureConfig.LEGACY);
    }

    /** Defaults the regional village policy to the legacy one. */
    public CapitalVillageConfig(String datasetId, boolean enabled, double searchRadiusKm,
                                int policyVersion, boolean ordinaryVillages) {
        this(datasetId, enabled, searchRadiusKm, policyVersion,
                ordinaryVillages, RegionalVillageConfig.LEGACY);
    }

    /** Keeps ordinary villages enabled. */
    public CapitalVillageConfig(String datasetId, boolean enabled, double searchRadiusKm,
                                int policyVersion) {
        // The shortest form ends with ordinary villages on and the legacy regional, structure and
        // settlement policies.
        this(datasetId, enabled, searchRadiusKm, policyVersion, true);
    }

    /**
     * Uses an empty dataset id with national capitals off, a 30 km radius, planner policy one and
     * the legacy nested policies.
     */
    public static final CapitalVillageConfig DISABLED = new CapitalVillageConfig(
            "", false, 30.0, 1, true);

    /**
     * Only dataset_id is required. The nested and boolean fields fall back to the same defaults
     * the shorter constructors supply, enabled falls back to false, and a missing policy_version
     * decodes as one.
     */
    public static final Codec<CapitalVillageConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("dataset_id").forGetter(CapitalVillageConfig::datasetId),
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(CapitalVillageConfig::enabled),
            Codec.doubleRange(1.0, 50.0).optionalFieldOf("search_radius_km", 30.0)
                    .forGetter(CapitalVillageConfig::searchRadiusKm),
            Codec.intRange(1, LARGER_VILLAGE_POLICY).optionalFieldOf("policy_version", 1)
                    .forGetter(CapitalVillageConfig::policyVersion),
            Codec.BOOL.optionalFieldOf("ordinary_villages", true)
                    .forGetter(CapitalVillageConfig::ordinaryVillages),
            RegionalVillageConfig.CODEC.optionalFieldOf("regional", RegionalVillageConfig.LEGACY)
                    .forGetter(CapitalVillageConfig::regional),
            GeographicStructureConfig.CODEC
                    .optionalFieldOf("geographic_structures", GeographicStructureConfig.LEGACY)
                    .forGetter(CapitalVillageConfig::geographicStructures),
            CapitalSettlementConfig.CODEC.optionalFieldOf("settlement", CapitalSettlementConfig.LEGACY)
                    .forGetter(CapitalVillageConfig::settlement)
    ).apply(instance, CapitalVillageConfig::new));

    public CapitalVillageConfig {
        // An enabled record needs a 64-character lowercase hex id. The next check extends that
        // rule to any non-empty id, so uppercase hex is rejected either way.
        if (datasetId == null || (enabled && !datasetId.matches("[a-f0-9]{64}")))
            throw new IllegalArgumentException("Invalid saved capital settings");
        // The dataset id may be empty; otherwise it must be a 64-character hex hash.
        if (!datasetId.isEmpty() && !datasetId.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid saved capital settings");
        // The negated isFinite test rejects NaN, which would slip past both range comparisons.
        if (!Double.isFinite(searchRadiusKm) || searchRadiusKm < 1.0
                || searchRadiusKm > 50.0 || policyVersion < 1 || policyVersion > LARGER_VILLAGE_POLICY)
            throw new IllegalArgumentException("Invalid saved capital settings");
        // A regional policy of one or higher needs a dataset and a planner policy of at least two.
        // A dataset paired with planner policy one still fails here.
        if (regional == null || (regional.policyVersion() > 0
                && (datasetId.isEmpty() || policyVersion < 2)))
            throw new IllegalArgumentException(
                    "Regional villages require the validated national country data and native planner");
        if (geographicStructures == null || (geographicStructures.enabled() && datasetId.isEmpty()))
            throw new IllegalArgumentException(
                    "Geographic structures require a saved country dataset");
        // A settlement policy above zero needs a dataset and a planner policy of exactly two.
        // Planner policies three and four therefore only accept settlement policy zero.
        if (settlement == null || (settlement.policyVersion() > 0
                && (datasetId.isEmpty() || policyVersion != 2)))
            throw new IllegalArgumentException(
                    "Custom settlements require the geographic capital planner");
    }

    /** True when national or regional capitals are enabled. */
    public boolean anyCapitalEnabled() { return enabled || regional.enabled(); }

    /** Policy versions from two on use the native planner. */
    public boolean usesNativePlanner() { return policyVersion >= 2; }

    /** New capitals start enabled only without custom cities or starter airfields. */
    public boolean newCapitalStartsEnabled() {
        // Example: with national capitals on and the legacy settlement policy this is true.
        // Switching on custom cities or starter airfields makes it false while capitals stay
        // enabled.
        return anyCapitalEnabled() && !settlement.customCities()
                && !settlement.starterAirfields();
    }

    public CapitalVillageConfig withToggles(boolean national, boolean regionalEnabled,
                                            boolean ordinary) {
        // Keeps the current structure and settlement policies. The new record is validated, so
        // enabling national capitals with an empty dataset id throws.
        return withCreationChoices(national, regionalEnabled, ordinary,
                geographicStructures, settlement);
    }

    CapitalVillageConfig withCreationChoices(boolean national, boolean regionalEnabled,
            boolean ordinary, GeographicStructureConfig structurePolicy,
            CapitalSettlementConfig settlementPolicy) {
        // Regional enabling goes through the nested record's withEnabled, and the result must
        // still satisfy every rule in the compact constructor.
        return new CapitalVillageConfig(datasetId, national, searchRadiusKm, policyVersion,
                ordinary, regional.withEnabled(regionalEnabled), structurePolicy,
                settlementPolicy);
    }

    public CapitalVillageConfig withGeographicStructures(GeographicStructureConfig value) {
        return new CapitalVillageConfig(datasetId, enabled, searchRadiusKm, policyVersion,
                ordinaryVillages, regional, value, settlement);
    }

    /**
     * A settlement policy above zero is accepted only when the dataset id is set and the planner
     * policy is two.
     */
    public CapitalVillageConfig withSettlement(CapitalSettlementConfig value) {
        return new CapitalVillageConfig(datasetId, enabled, searchRadiusKm, policyVersion,
                ordinaryVillages, regional, geographicStructures, value);
    }

    @Override
    public int hashCode() {
        // Hashes only the dataset id, national toggle, radius and planner policy, while equals
        // still compares every component. Equal records therefore hash alike, and records
        // differing only in a nested policy or the ordinary toggle share a hash.
        int result = datasetId.hashCode();
        result = 31 * result + Boolean.hashCode(enabled);
        result = 31 * result + Double.hashCode(searchRadiusKm);
        return 31 * result + Integer.hashCode(policyVersion);
    }
}
