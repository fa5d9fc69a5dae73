/*
 * Holds the regional village policy. Version 0 is the legacy state, with an empty dataset id and
 * enabled false. Version 1 must name a dataset id of exactly 64 lowercase hex characters. The
 * codec requires all three fields, and the constructor rejects every other combination.
 */
package garsavex.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record RegionalVillageConfig(String datasetId, boolean enabled, int policyVersion) {
    public static final RegionalVillageConfig LEGACY =
            new RegionalVillageConfig("", false, 0);

    public static final Codec<RegionalVillageConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("dataset_id").forGetter(RegionalVillageConfig::datasetId),
            Codec.BOOL.fieldOf("enabled").forGetter(RegionalVillageConfig::enabled),
            Codec.intRange(0, 1).fieldOf("policy_version")
                    .forGetter(RegionalVillageConfig::policyVersion)
    ).apply(i, RegionalVillageConfig::new));

    public RegionalVillageConfig {
        if (datasetId == null || policyVersion < 0 || policyVersion > 1) {
            throw new IllegalArgumentException("Invalid regional village policy");
        }
        // At version 1 the id format is checked whether or not the policy is enabled.
        if (policyVersion == 0 ? enabled || !datasetId.isEmpty() : !datasetId.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Regional village policy requires a versioned geographic catalog");
        }
    }

    public RegionalVillageConfig withEnabled(boolean value) {
        return value == enabled ? this : new RegionalVillageConfig(datasetId, value, policyVersion);
    }
}
