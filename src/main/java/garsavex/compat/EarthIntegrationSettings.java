/*
 * Records which optional content integrations a saved world has turned on, plus a policy version,
 * and stores them through a codec that reads each missing flag as false. The compact constructor
 * allows only policy versions from 0 to CURRENT_POLICY, and under policy 0 it allows no flag to be
 * on. Option links each flag to its save key, mod id and exact required version. Its set method
 * builds modified copies and its available method checks the installed mod, and
 * validateContentDependencies uses both the flag and that check to refuse worlds whose AQUATIC or
 * CROPS content is missing.
 */
package garsavex.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.GarsaVex;

public record EarthIntegrationSettings(
		int policyVersion,
		boolean xaeroPreview,
		boolean hybridAquatic,
		boolean regionalCrops,
		boolean geographicSeasons,
		boolean environmentTemperature) {
	/**
	 * Policy 0 with every flag off, which is the only policy-0 value the constructor accepts.
	 */
	public static final EarthIntegrationSettings LEGACY = new EarthIntegrationSettings(
			0, false, false, false, false, false);
	/**
	 * Serves as both the codec's upper bound and the policy that set() gives to policy-0 settings,
	 * so raising it changes both.
	 */
	public static final int CURRENT_POLICY = 2;
	public static final EarthIntegrationSettings DEFAULT = new EarthIntegrationSettings(
			CURRENT_POLICY, false, false, false, false, false);
	/**
	 * policy_version is required while the flags are optional, so a missing or out-of-range
	 * version fails decoding rather than defaulting; the flag keys must stay equal to the Option
	 * keys.
	 */
	public static final Codec<EarthIntegrationSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.intRange(0, CURRENT_POLICY).fieldOf("policy_version").forGetter(EarthIntegrationSettings::policyVersion),
			Codec.BOOL.optionalFieldOf("xaero_geographic_preview", false).forGetter(EarthIntegrationSettings::xaeroPreview),
			Codec.BOOL.optionalFieldOf("geographic_hybrid_aquatic", false).forGetter(EarthIntegrationSettings::hybridAquatic),
			Codec.BOOL.optionalFieldOf("regional_farmers_delight", false).forGetter(EarthIntegrationSettings::regionalCrops),
			Codec.BOOL.optionalFieldOf("geographic_seasons", false).forGetter(EarthIntegrationSettings::geographicSeasons),
			Codec.BOOL.optionalFieldOf("geographic_environmentz", false).forGetter(EarthIntegrationSettings::environmentTemperature))
			.apply(instance, EarthIntegrationSettings::new));

	public EarthIntegrationSettings {
		// && binds tighter than ||, so the second clause means policy 0 together with any flag:
		// (0, true, false, …) throws, (3, …) throws, and (1, true, …) passes.
		if (policyVersion < 0 || policyVersion > CURRENT_POLICY
				|| policyVersion == 0 && (xaeroPreview || hybridAquatic || regionalCrops || geographicSeasons || environmentTemperature))
			throw new IllegalArgumentException("Invalid saved Earth integrations");
	}

	public void validateContentDependencies() {
		// Only AQUATIC and CROPS block loading; enabled XAERO, SEASONS or TEMPERATURE flags pass
		// even when their mod is absent.
		for (Option option : new Option[]{Option.AQUATIC, Option.CROPS})
			if (option.enabled(this) && !option.available())
				throw new IllegalStateException("This saved Vanilla Earth world uses "
						+ option.modId + " " + option.version()
						+ ". Restore the supported loader and matching content mod before opening it.");
	}

	public enum Option {
		XAERO("xaero_geographic_preview", "xaeroworldmap", "1.47.0"),
		AQUATIC("geographic_hybrid_aquatic", "hybrid_aquatic", "1.7.4"),
		CROPS("regional_farmers_delight", "farmersdelight",
				"1.21.1-3.3.6+refabricated"),
		SEASONS("geographic_seasons", "sereneseasons", "10.1.0.9"),
		TEMPERATURE("geographic_environmentz", "environmentz", "2.3.0");

		private final String key;
		private final String modId;
		private final String version;

		Option(String key, String modId, String version) {
			this.key = key;
			this.modId = modId;
			this.version = version;
		}

		public String key() {
			return key;
		}

		public String version() {
			return version;
		}

		/**
		 * Unless GarsaVex.isFabric() is true, only XAERO and AQUATIC can report available, and the
		 * installed version must match exactly, so hybrid_aquatic at 1.7.5 reports false.
		 */
		public boolean available() {
			return (GarsaVex.isFabric() || this == XAERO || this == AQUATIC)
					&& GarsaVex.modVersion(modId).filter(version::equals).isPresent();
		}

		/**
		 * XAERO always counts as available here, whatever is installed; every other option falls
		 * back to available().
		 */
		public boolean dedicatedAvailable() {
			return this == XAERO || available();
		}

		public boolean enabled(EarthIntegrationSettings settings) {
			return switch (this) {
				case XAERO -> settings.xaeroPreview();
				case AQUATIC -> settings.hybridAquatic();
				case CROPS -> settings.regionalCrops();
				case SEASONS -> settings.geographicSeasons();
				case TEMPERATURE -> settings.environmentTemperature();
			};
		}

		/**
		 * Policy 0 is raised to CURRENT_POLICY, even when value is false, so the copy passes the
		 * constructor: LEGACY with CROPS set true gives (2, false, false, true, false, false).
		 */
		public EarthIntegrationSettings set(EarthIntegrationSettings settings, boolean value) {
			int policy = settings.policyVersion() == 0 ? CURRENT_POLICY : settings.policyVersion();
			return new EarthIntegrationSettings(policy,
					this == XAERO ? value : settings.xaeroPreview(),
					this == AQUATIC ? value : settings.hybridAquatic(),
					this == CROPS ? value : settings.regionalCrops(),
					this == SEASONS ? value : settings.geographicSeasons(),
					this == TEMPERATURE ? value : settings.environmentTemperature());
		}

		/**
		 * Searches the constants in turn by key; an unknown key, including null, throws instead of
		 * returning a default.
		 */
		public static Option fromKey(String key) {
			for (Option option : values())
				if (option.key.equals(key)) return option;
			throw new IllegalArgumentException("Unknown optional integration setting: " + key);
		}
	}
}
