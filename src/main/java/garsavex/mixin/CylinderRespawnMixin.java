/*
 * Replaces the single teleport call in PlayerList.respawn, which allow = 1 limits to one match.
 * Two conditions must both hold: the old and replacement players are in different levels, and the
 * server's overworld uses an Earth biome source whose config has a nonzero wrapPolicy. Only then
 * is connection.player swapped to the replacement for the duration of the call. In every other
 * case the teleport is forwarded unchanged.
 */
package garsavex.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import garsavex.worldgen.EarthBiomeSource;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When a respawn changes level and the Earth overworld wraps, the respawn
 * teleport is sent while the connection temporarily points at the replacement
 * player, so it is handled in the destination level's frame.
 */
@Mixin(PlayerList.class)
public abstract class CylinderRespawnMixin {
    @Redirect(
            method = "respawn(Lnet/minecraft/server/level/ServerPlayer;ZLnet/minecraft/world/entity/Entity$RemovalReason;)Lnet/minecraft/server/level/ServerPlayer;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;teleport(DDDFF)V"),
            allow = 1
    )
    private void garsavex$sendRespawnInDestinationFrame(ServerGamePacketListenerImpl connection,
            double x, double y, double z, float yaw, float pitch, @Local(ordinal = 1) ServerPlayer replacement) {
        // At this point the connection still holds the old player. It is saved so it can be put
        // back afterwards.
        ServerPlayer previous = connection.player;
        // getServer may return null, and the condition below checks that before using it.
        MinecraftServer server = previous.getServer();
        if (previous.serverLevel() != replacement.serverLevel() && server != null
                && server.overworld().getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource earth
                && earth.config().wrapPolicy() != 0) {
            connection.player = replacement;
            // The finally block restores the old player even if teleport throws, so the swap never
            // outlives this call.
            try {
                connection.teleport(x, y, z, yaw, pitch);
            } finally {
                connection.player = previous;
            }
            // Returning here stops the unchanged teleport below from sending a second packet.
            return;
        }
        connection.teleport(x, y, z, yaw, pitch);
    }
}
