// Stand-in for NeoForge's PacketDistributor: encodes payloads and sends them to a player.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        // Each extra payload is sent on its own; NeoForge bundles them into one packet.
        for (CustomPacketPayload next : payloads) send(player, next);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.encode(payload, player.registryAccess());
        player.connection.send(payload);
    }
}
