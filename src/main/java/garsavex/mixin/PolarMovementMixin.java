/*
 * Hooks the server's player and vehicle movement handlers and rewrites one stored local in each
 * through a shared clamp. Both paths check the player's own level and its generator's biome
 * source. The vehicle path clamps the root vehicle, which is the player itself when not riding.
 */
package garsavex.mixin;

import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.boundary.EarthBoundaries;
import garsavex.worldgen.boundary.GeographicBorderPolicy;
import garsavex.worldgen.boundary.GeographicBounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Clamps the z destination of player and vehicle movement to the polar bounds, covering the
 * bounding boxes of the vehicle and its passengers.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PolarMovementMixin {
    @Shadow public ServerPlayer player;

    /**
     * allow = 1 limits the match to a single store of local slot 7.
     */
    @ModifyVariable(method = "handleMovePlayer(Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;)V",
                    at = @At("STORE"), index = 7, allow = 1)
    private double garsavex$limitPlayerDestination(double z) {
        return garsavex$limitPolarDestination(player, z);
    }

    @ModifyVariable(method = "handleMoveVehicle(Lnet/minecraft/network/protocol/game/ServerboundMoveVehiclePacket;)V",
                    at = @At("STORE"), index = 14, allow = 1)
    private double garsavex$limitVehicleDestination(double z) {
        return garsavex$limitPolarDestination(player.getRootVehicle(), z);
    }

    @Unique
    private double garsavex$limitPolarDestination(Entity vehicle, double z) {
        ServerLevel world = player.serverLevel();
        // Returns z unchanged unless the generator's biome source is an EarthBiomeSource with a
        // non-zero wrap policy and the level has bounds.
        if (!(world.getChunkSource().getGenerator().getBiomeSource()
                instanceof EarthBiomeSource earth) || earth.config().wrapPolicy() == 0) {
            return z;
        }
        GeographicBounds bounds = EarthBoundaries.bounds(world);
        if (bounds == null) return z;
        AABB box = vehicle.getBoundingBox();
        // The box is widened by every indirect passenger, so a stack of riders is clamped as one
        // body rather than as the vehicle alone.
        if (vehicle.isVehicle()) {
            for (Entity passenger : vehicle.getIndirectPassengers()) {
                box = box.minmax(passenger.getBoundingBox());
            }
        }
        // The clamp works from the combined box, the entity's current z and the requested z.
        return GeographicBorderPolicy.clampPolarBody(bounds, box, vehicle.getZ(), z);
    }
}
