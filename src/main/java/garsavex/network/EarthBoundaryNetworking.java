/*
 * Decides on the server whether a player needs a matching client and which boundary update to
 * send. Both public methods look up the Overworld's EarthBiomeSource, and only a saved survival
 * version of 2 triggers any check. update then tests, in order, cylinder support, the presence of
 * Overworld bounds and border support. It returns either a payload or a rejection message, or both
 * null when the world needs neither.
 */
package garsavex.network;

import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.boundary.EarthBoundaries;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class EarthBoundaryNetworking {
    public static final ResourceLocation WRAPPING_SETTINGS =
            ResourceLocation.fromNamespaceAndPath("exotic_worlds", "wrapping_settings");

    private EarthBoundaryNetworking() {
    }

    public static boolean requiresMatchingClient(MinecraftServer server) {
        // A null server or a non-Earth Overworld gives false.
        EarthBiomeSource source = server == null ? null : earthSource(server);
        return source != null && requiresMatchingClient(true, source.config().survivalVersion());
    }

    /**
     * Pure rule kept apart from the server lookup: for example, (true, 1) gives false and (true,
     * 2) gives true.
     */
    static boolean requiresMatchingClient(boolean earthOverworld, int savedSurvivalVersion) {
        return earthOverworld && savedSurvivalVersion == 2;
    }

    private static EarthBiomeSource earthSource(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Null when there is no Overworld or its generator uses another biome source.
        return overworld != null
                && overworld.getChunkSource().getGenerator().getBiomeSource()
                instanceof EarthBiomeSource source
                ? source
                : null;
    }

    public record Update(EarthBoundaryPayload payload, Component rejection) {
    }

    public static Update update(
            ServerPlayer player, boolean acceptsBorder, boolean acceptsCylinder) {
        MinecraftServer server = player.getServer();
        EarthBiomeSource source = server == null ? null : earthSource(server);
        if (source == null || !requiresMatchingClient(true, source.config().survivalVersion())) {
            return new Update(null, null);
        }
        // Cylinder support is checked first, so a client without it gets this message even when
        // bounds are missing. A cylinder world accepted here still needs bounds and border support
        // below.
        if (source.config().wrapPolicy() == 1 && !acceptsCylinder) {
            return new Update(null, Component.literal(
                    "This Vanilla Earth cylinder requires a matching Vanilla Earth client and Exotic Worlds 1.4.6 for Minecraft 1.21.1."));
        }
        if (EarthBoundaries.bounds(server.overworld()) == null) {
            return new Update(null, Component.literal(
                    "Cannot enter bounded Vanilla Earth: saved policy 2 has no geographic Overworld rectangle. Check the server's geographic boundary initialization."));
        }
        if (!acceptsBorder) {
            return new Update(null, Component.literal(
                    "This bounded Vanilla Earth world requires a matching Vanilla Earth client with geographic boundary protocol v1."));
        }
        ServerLevel destination = player.serverLevel();
        EarthBoundaryPayload payload = EarthBoundaryPayload.forWorld(
                destination.dimension().location(),
                destination == server.overworld() ? EarthBoundaries.bounds(destination) : null);
        return new Update(payload, null);
    }
}
