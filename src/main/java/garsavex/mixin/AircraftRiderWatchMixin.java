package garsavex.mixin;

import garsavex.worldgen.EarthBiomeSource;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In an Earth overworld, an Immersive Aircraft vehicle standing in a chunk that
 * is not entity-ticking does not move its rider. On each vehicle move packet the
 * controlling rider is positioned on such an aircraft directly.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class AircraftRiderWatchMixin {
    @Shadow public ServerPlayer player;

    /**
     * Injected just before the chunk tracking update for this vehicle move, so the rider is placed
     * on the aircraft before that update runs.
     */
    @Inject(method = "handleMoveVehicle(Lnet/minecraft/network/protocol/game/ServerboundMoveVehiclePacket;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerChunkCache;move(Lnet/minecraft/server/level/ServerPlayer;)V"))
    private void garsavex$updateUntickingAircraftRider(ServerboundMoveVehiclePacket packet, CallbackInfo callback) {
        ServerLevel world = player.serverLevel();
        // Only the overworld of an Earth generator is handled. Every other level keeps vanilla
        // rider handling.
        if (!world.dimension().equals(Level.OVERWORLD)
                || !(world.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource)) return;
        Entity vehicle = player.getRootVehicle();
        // The player must be the direct, controlling rider of the root vehicle. A removed vehicle,
        // or one in an entity-ticking chunk, is left to normal ticking.
        if (vehicle != player && player.getVehicle() == vehicle
                && vehicle.getControllingPassenger() == player && !vehicle.isRemoved()
                && !world.isPositionEntityTicking(vehicle.blockPosition())
                && garsavex$isImmersiveAircraft(vehicle)) vehicle.positionRider(player);
    }

    /** No compile-time dependency on optional Immersive Aircraft classes. */
    @Unique
    private static boolean garsavex$isImmersiveAircraft(Entity vehicle) {
        // Walks up the superclass chain so subclasses of the aircraft entity also match. Matching
        // by name keeps this working when the mod is absent.
        for (Class<?> type = vehicle.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("immersive_aircraft.entity.AircraftEntity")) return true;
        }
        return false;
    }
}
