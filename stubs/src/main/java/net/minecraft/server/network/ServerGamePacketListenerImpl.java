// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's side of a player's
// connection. It handles the player's and the vehicle's move packets and sends payloads, chat
// and teleports back.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Sends a payload or a chat message. */
    public void send(Object packet) {
        connection.send(packet);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    /** Places the player and tells the client where it now is. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    /** The player asked to respawn: the connection now belongs to the new player object. */
    public void handleRespawn() {
        player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
    }

    private static double clampHorizontal(double value) {
        return Math.clamp(value, -3.0E7, 3.0E7);
    }

    private static double clampVertical(double value) {
        return Math.clamp(value, -2.0E7, 2.0E7);
    }

    /** Moves the player to the position the client reports, then updates chunk tracking. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        ServerLevel level = player.serverLevel();
        double x = clampHorizontal(packet.getX(player.getX()));
        double y = clampVertical(packet.getY(player.getY()));
        double z = clampHorizontal(packet.getZ(player.getZ()));
        // The reported position is applied after clamping only; Minecraft also rejects moves that
        // are too fast or run into blocks and sends the player back.
        player.moveTo(x, y, z, packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
        level.getChunkSource().move(player);
    }

    /**
     * Moves the vehicle the player controls to the reported position, then updates chunk
     * tracking. Packets for a vehicle the player does not control are ignored.
     */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player) return;
        ServerLevel level = player.serverLevel();
        double fromX = vehicle.getX();
        double fromY = vehicle.getY();
        double fromZ = vehicle.getZ();
        double toX = clampHorizontal(packet.getX());
        double toY = clampVertical(packet.getY());
        double toZ = clampHorizontal(packet.getZ());
        // The vehicle is placed directly with no speed or collision check, unlike Minecraft, which
        // moves it with collision and can send it back.
        vehicle.moveTo(toX, toY, toZ, packet.getYRot(), packet.getXRot());
        vehicle.setDeltaMovement(new Vec3(toX - fromX, toY - fromY, toZ - fromZ));
        level.getChunkSource().move(player);
    }
}
