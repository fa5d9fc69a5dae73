package garsavex.compat.xaero;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import garsavex.config.GarsaVexConfig;
import garsavex.worldgen.EarthBiomeSource;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * Carries the world config as JSON text. The same MAX_LENGTH limits both writing and reading.
 */
public record XaeroPreviewProfile(String data) implements CustomPacketPayload {
	private static final int MAX_LENGTH = 4096;
	// Expected dataset id for each supported integral world scale.
	private static final Map<Integer, String> GLOBAL = Map.of(
			543, "63f33b76dfa5aa21bbe98111a609de9995487a2eb30283424495ba469f895f25",
			326, "66ad793add1c9821e1f04485c0feec2bac65bb1a122a958f842ee4601cd2c853",
			217, "ad6d2496af6c0e342de46d0e73a0fb53d27ce1c84f37eda12859935cc5231800");
	public static final CustomPacketPayload.Type<XaeroPreviewProfile> ID =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
					"garsavex", "xaero_preview_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, XaeroPreviewProfile> CODEC =
			StreamCodec.ofMember((profile, buf) -> buf.writeUtf(profile.data(), MAX_LENGTH),
					buf -> new XaeroPreviewProfile(buf.readUtf(MAX_LENGTH)));

	public static boolean supports(GarsaVexConfig config) {
		// The cast keeps only integral scales: 326.0 passes, while 326.5 casts to 326 and fails
		// the equality.
		int scale = (int) config.scale();
		// The dataset id must match the one listed for that scale. Biome version must be at least
		// 10 and hydrology version exactly 2.
		return config.scale() == scale && config.datasetId().equals(GLOBAL.get(scale))
				&& config.biomeVersion() >= 10 && config.hydrologyVersion() == 2;
	}

	public static Optional<XaeroPreviewProfile> from(BiomeSource source) {
		if (!(source instanceof EarthBiomeSource earth) || !earth.integrations().xaeroPreview()
				|| !supports(earth.config())) return Optional.empty();
		// A profile longer than MAX_LENGTH is dropped rather than truncated, so no partial JSON is
		// sent.
		return GarsaVexConfig.CODEC.encodeStart(JsonOps.INSTANCE, earth.config())
				.result().map(Object::toString).filter(profile -> profile.length() <= MAX_LENGTH)
				.map(XaeroPreviewProfile::new);
	}

	/**
	 * Returns null for malformed JSON, a failed decode, or a config that fails supports(), which
	 * is checked again on receipt.
	 */
	public GarsaVexConfig decode() {
		try {
			return GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(data))
					.result().filter(XaeroPreviewProfile::supports).orElse(null);
		} catch (RuntimeException malformedProfile) {
			return null;
		}
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
}
