/*
 * Registers the client-bound payload types and sends boundary and map-preview data to players when
 * they join, respawn or change dimension. On login the boundary sync runs first, and the preview
 * profile is sent only if that sync did not disconnect the player. The shared
 * EarthBoundaryNetworking decides whether a client is acceptable and which payload it receives.
 * This class only probes which channels the connection has and carries out that decision.
 */
package garsavex.neoforge;

import garsavex.compat.xaero.XaeroPreviewProfile;
import garsavex.network.EarthBoundaryNetworking;
import garsavex.network.EarthBoundaryPayload;
import garsavex.network.EarthCylinderCapability;
import garsavex.worldgen.boundary.EarthCircumnavigation;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge payload adapter; boundary authority and validation remain platform-neutral. */
final class NeoForgeEarthNetworking {
    private NeoForgeEarthNetworking() {}

    static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version "1" marked optional lets clients without these channels still connect. Whether
        // such a client may stay is decided later in syncBoundaries.
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.playToClient(EarthBoundaryPayload.ID, EarthBoundaryPayload.CODEC,
                (packet, ctx) -> { if (FMLEnvironment.dist.isClient()) NeoForgeEarthClient.receive(packet); });
        registrar.playToClient(XaeroPreviewProfile.ID, XaeroPreviewProfile.CODEC,
                (packet, ctx) -> { if (FMLEnvironment.dist.isClient()) NeoForgeEarthClient.receive(packet); });
        if (EarthCircumnavigation.available()) {
            // This channel is only advertised and its handler ignores packets. What matters is its
            // presence, which syncBoundaries checks.
            registrar.playToClient(EarthCylinderCapability.ID, EarthCylinderCapability.CODEC, (packet, ctx) -> {});
        }
    }

    static void registerPlayerEvents(IEventBus events) {
        events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // The preview profile goes out only on login. Respawn and dimension change resend
            // boundaries alone.
            if (event.getEntity() instanceof ServerPlayer player && syncBoundaries(player)) syncXaeroProfile(player);
        });
        events.addListener((PlayerEvent.PlayerRespawnEvent event) -> sync(event));
        events.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> sync(event));
    }

    private static void sync(PlayerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncBoundaries(player);
    }

    private static boolean syncBoundaries(ServerPlayer player) {
        // When the server does not require a matching client, nothing is sent and the player is
        // kept.
        if (!EarthBoundaryNetworking.requiresMatchingClient(player.getServer())) return true;
        // The second flag is true only if the client has both the cylinder capability channel and
        // the wrapping settings channel.
        var update = EarthBoundaryNetworking.update(player,
                NetworkRegistry.hasChannel(player.connection, EarthBoundaryPayload.ID.id()),
                NetworkRegistry.hasChannel(player.connection, EarthCylinderCapability.ID.id())
                        && NetworkRegistry.hasChannel(player.connection, EarthBoundaryNetworking.WRAPPING_SETTINGS));
        // A rejection disconnects the player with its message and returns false, so the login
        // handler skips the profile.
        if (update.rejection() != null) {
            player.connection.disconnect(update.rejection());
            return false;
        }
        // A null payload with no rejection means there is nothing to send.
        if (update.payload() != null) PacketDistributor.sendToPlayer(player, update.payload());
        return true;
    }

    private static void syncXaeroProfile(ServerPlayer player) {
        // A client without the preview channel is skipped quietly, not rejected.
        if (!NetworkRegistry.hasChannel(player.connection, XaeroPreviewProfile.ID.id())) return;
        // The profile is built from the overworld generator's biome source. An empty result sends
        // nothing.
        XaeroPreviewProfile.from(player.getServer().overworld().getChunkSource().getGenerator()
                .getBiomeSource()).ifPresent(packet -> PacketDistributor.sendToPlayer(player, packet));
    }
}
