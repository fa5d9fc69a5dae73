/*
 * Carries a world's generator config as JSON text from server to client for the map preview.
 * from() builds the payload only for an Earth biome source with the XAERO flag on, a supported
 * config and JSON of at most MAX_LENGTH characters. decode() parses it back, checks supports()
 * again and returns null on any failure.
 */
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

public record XaeroPreviewProfile(String data) implements CustomPacketPayload {
	/**
	 * Bounds both the stream codec and from()'s length filter, so from() never builds text longer
	 * than the codec's write limit.
	 */
	private static final int MAX_LENGTH = 4096;
	// Expected dataset id for each supported integral world scale.
	private static final Map<Integer, String> GLOBAL = Map.of(
			543, "a56c6e81a83cefc5280856e63306d3ae81e1b9fb51f786c0b14189d6b70fcd71",
			326, "23bb10d053a0805ea0de10ff595877e4175db3fdfc2d401c093d1180acec7e62",
			217, "7fba0c49c124a72c6aeb7c79a6331dad99a7e1bfc4c77b6687626ad75b839f13");
	public static final CustomPacketPayload.Type<XaeroPreviewProfile> ID =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
					"garsavex", "xaero_preview_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, XaeroPreviewProfile> CODEC =
			StreamCodec.ofMember((profile, buf) -> buf.writeUtf(profile.data(), MAX_LENGTH),
					buf -> new XaeroPreviewProfile(buf.readUtf(MAX_LENGTH)));

	/**
	 * The scale must be whole: 326.0 casts to 326 and compares equal, but 326.5 casts to 326 and
	 * fails. Any scale missing from GLOBAL gives null, which never equals the dataset id.
	 */
	public static boolean supports(GarsaVexConfig config) {
		int scale = (int) config.scale();
		return config.scale() == scale && config.datasetId().equals(GLOBAL.get(scale))
				&& config.biomeVersion() >= 10 && config.hydrologyVersion() == 2;
	}

	public static Optional<XaeroPreviewProfile> from(BiomeSource source) {
		if (!(source instanceof EarthBiomeSource earth) || !earth.integrations().xaeroPreview()
				|| !supports(earth.config())) return Optional.empty();
		// An encoding error gives no result and so an empty Optional; the payload holds the JSON
		// element's toString text.
		return GarsaVexConfig.CODEC.encodeStart(JsonOps.INSTANCE, earth.config())
				.result().map(Object::toString).filter(profile -> profile.length() <= MAX_LENGTH)
				.map(XaeroPreviewProfile::new);
	}

	/**
	 * Returns null for malformed JSON, a codec error or an unsupported config, so callers must
	 * check for null.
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
