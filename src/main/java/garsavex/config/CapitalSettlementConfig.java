/*
 * Holds the saved choices for capital settlements and starter airfields as an immutable record,
 * read and written through a codec whose missing fields fall back to policy zero defaults. The
 * compact constructor runs for every instance, whether decoded, built by the short constructor or
 * made by a wither. It rejects policy numbers outside zero to two, custom cities under policy
 * zero, and null sizes. Under a policy below two it also rejects any size other than compact and
 * any enabled extra. Every wither except the custom cities one moves the result to policy two, the
 * only policy that permits the extra options.
 */
package garsavex.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.StringRepresentable;

/**
 * Saved policy for capital settlements and starter airfields.
 */
public record CapitalSettlementConfig(
        int policyVersion,
        boolean customCities,
        SettlementSize settlementSize,
        boolean prepareCitySites,
        boolean starterAirfields,
        boolean prepareAirfieldSites,
        AirfieldSize airfieldSize,
        boolean airfieldTower) {

    /** Policy zero without custom cities. */
    public static final CapitalSettlementConfig LEGACY = new CapitalSettlementConfig(0, false);
    /**
     * Policy one with custom cities on and every other choice at the compact, all-off defaults;
     * withCustomCities hands this back when enabling cities below policy two.
     */
    public static final CapitalSettlementConfig LOWLAND_PILOT = new CapitalSettlementConfig(1, true);

    /** Versions below two only accept the compact size with every extra option off. */
    public static final Codec<CapitalSettlementConfig> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.intRange(0, 2).optionalFieldOf("policy_version", 0)
                            .forGetter(CapitalSettlementConfig::policyVersion),
                    Codec.BOOL.optionalFieldOf("custom_cities", false)
                            .forGetter(CapitalSettlementConfig::customCities),
                    SettlementSize.CODEC.optionalFieldOf("settlement_size", SettlementSize.COMPACT)
                            .forGetter(CapitalSettlementConfig::settlementSize),
                    Codec.BOOL.optionalFieldOf("prepare_city_sites", false)
                            .forGetter(CapitalSettlementConfig::prepareCitySites),
                    Codec.BOOL.optionalFieldOf("starter_airfields", false)
                            .forGetter(CapitalSettlementConfig::starterAirfields),
                    Codec.BOOL.optionalFieldOf("prepare_airfield_sites", false)
                            .forGetter(CapitalSettlementConfig::prepareAirfieldSites),
                    AirfieldSize.CODEC.optionalFieldOf("airfield_size", AirfieldSize.SMALL)
                            .forGetter(CapitalSettlementConfig::airfieldSize),
                    Codec.BOOL.optionalFieldOf("airfield_tower", false)
                            .forGetter(CapitalSettlementConfig::airfieldTower))
            .apply(instance, CapitalSettlementConfig::new));

    /**
     * Serialized as "compact" or "standard"; anything other than compact is only accepted under
     * policy two.
     */
    public enum SettlementSize implements StringRepresentable {
        COMPACT("compact"),
        STANDARD("standard");

        /**
         * Maps each constant to and from the string returned by getSerializedName, so changing an
         * id changes which saved values decode.
         */
        static final Codec<SettlementSize> CODEC = StringRepresentable.fromEnum(SettlementSize::values);
        private final String id;

        SettlementSize(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    /**
     * Only one constant exists, so the airfield size field can only decode the "small" id.
     */
    public enum AirfieldSize implements StringRepresentable {
        SMALL("small");

        static final Codec<AirfieldSize> CODEC = StringRepresentable.fromEnum(AirfieldSize::values);
        private final String id;

        AirfieldSize(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    /**
     * Fills every later component with the compact, all-off defaults. This form is therefore valid
     * for policy one or two with either cities setting and for policy zero without cities, and it
     * throws for policy zero with cities.
     */
    public CapitalSettlementConfig(int policyVersion, boolean customCities) {
        this(policyVersion, customCities, SettlementSize.COMPACT,
                false, false, false, AirfieldSize.SMALL, false);
    }

    /**
     * The codec applies the canonical constructor, so decoded data goes through the same checks.
     * Example: policy one with STANDARD size fails because policy one only allows COMPACT, while
     * the same values under policy two pass.
     */
    public CapitalSettlementConfig {
        if (policyVersion < 0 || policyVersion > 2
                || (customCities && policyVersion == 0)
                || settlementSize == null
                || airfieldSize == null
                || (policyVersion < 2
                && (settlementSize != SettlementSize.COMPACT
                || prepareCitySites
                || starterAirfields
                || prepareAirfieldSites
                || airfieldTower)))
            throw new IllegalArgumentException("Unsupported saved capital settlement policy");
    }

    /**
     * Below policy two this returns a shared constant. Turning cities on therefore lands on policy
     * one, and turning them off from policy one drops back to policy zero. From policy two, every
     * other choice is carried over.
     */
    public CapitalSettlementConfig withCustomCities(boolean enabled) {
        if (policyVersion < 2)
            return enabled ? LOWLAND_PILOT : LEGACY;
        return new CapitalSettlementConfig(2, enabled, settlementSize,
                prepareCitySites, starterAirfields, prepareAirfieldSites,
                airfieldSize, airfieldTower);
    }

    /** Adopts policy two while preserving the existing choices. */
    public CapitalSettlementConfig asPolicyTwo() {
        // Returning this for policy two keeps the same instance. Any older config already has
        // compact size and all extras off, so the copy only changes the version.
        return policyVersion == 2 ? this : new CapitalSettlementConfig(
                2, customCities, settlementSize,
                prepareCitySites, starterAirfields, prepareAirfieldSites,
                airfieldSize, airfieldTower);
    }

    /**
     * Each of these withers forces policy two, because lower policies reject every non-default
     * extra; a null size still throws in the constructor.
     */
    public CapitalSettlementConfig withSettlementSize(SettlementSize size) {
        return new CapitalSettlementConfig(2, customCities, size,
                prepareCitySites, starterAirfields, prepareAirfieldSites,
                airfieldSize, airfieldTower);
    }

    public CapitalSettlementConfig withPrepareCitySites(boolean enabled) {
        return new CapitalSettlementConfig(2, customCities, settlementSize,
                enabled, starterAirfields, prepareAirfieldSites,
                airfieldSize, airfieldTower);
    }

    public CapitalSettlementConfig withStarterAirfields(boolean enabled) {
        return new CapitalSettlementConfig(2, customCities, settlementSize,
                prepareCitySites, enabled, prepareAirfieldSites,
                airfieldSize, airfieldTower);
    }

    public CapitalSettlementConfig withPrepareAirfieldSites(boolean enabled) {
        return new CapitalSettlementConfig(2, customCities, settlementSize,
                prepareCitySites, starterAirfields, enabled,
                airfieldSize, airfieldTower);
    }

    public CapitalSettlementConfig withAirfieldTower(boolean enabled) {
        return new CapitalSettlementConfig(2, customCities, settlementSize,
                prepareCitySites, starterAirfields, prepareAirfieldSites,
                airfieldSize, enabled);
    }
}
