// Stand-in for Minecraft's PlayerList: the connected players; login and respawn tell the client its
// level's world border, then post NeoForge's player events.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.connection.send(new ClientboundInitializeBorderPacket(player.serverLevel().getWorldBorder()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * Replaces a player at the overworld spawn with a new player object on the same connection. The
     * connection keeps the old player until the caller switches it, as the respawn packet handler
     * does.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean endConquered, Entity.RemovalReason reason) {
        players.remove(player);
        player.remove(reason);
        // Respawn always uses the overworld's shared spawn; Minecraft first tries the player's own
        // respawn point and its dimension, such as a bed.
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        ServerPlayer replacement = new ServerPlayer(server, level, player.getScoreboardName(),
                player.getPermissionLevel());
        replacement.setUUID(player.getUUID());
        replacement.connection = player.connection;
        replacement.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        replacement.connection.teleport(replacement.getX(), replacement.getY(), replacement.getZ(),
                replacement.getYRot(), replacement.getXRot());
        replacement.connection.send(new ClientboundInitializeBorderPacket(level.getWorldBorder()));
        players.add(replacement);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(replacement, endConquered));
        return replacement;
    }
}
