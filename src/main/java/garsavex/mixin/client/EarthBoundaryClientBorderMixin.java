/*
 * Brackets the client's handling of the initial world border packet with two EarthBoundaryClient
 * hooks, one run before vanilla applies the packet and one after the handler returns, so the hooks
 * see the border both before and after the native update.
 */
package garsavex.mixin.client;

import garsavex.client.EarthBoundaryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the vanilla border initialization with garsavex hooks, one before and one after the packet
 * is applied.
 */
@Mixin(ClientPacketListener.class)
public abstract class EarthBoundaryClientBorderMixin {
	@Inject(
			method = "handleInitializeBorder(Lnet/minecraft/network/protocol/game/ClientboundInitializeBorderPacket;)V",
			at = @At("HEAD"))
	private void garsavex$beforeNativeInitialization(ClientboundInitializeBorderPacket packet, CallbackInfo ci) {
		Minecraft client = Minecraft.getInstance();
		// Calls the hook only when running on the client's main thread; a call entered from any
		// other thread does nothing here.
		if (client.isSameThread()) EarthBoundaryClient.beforeNativeBorderInitialization(client);
	}

	@Inject(
			method = "handleInitializeBorder(Lnet/minecraft/network/protocol/game/ClientboundInitializeBorderPacket;)V",
			at = @At("RETURN"))
	private void garsavex$afterNativeInitialization(ClientboundInitializeBorderPacket packet, CallbackInfo ci) {
		Minecraft client = Minecraft.getInstance();
		// Same main-thread guard as the head hook, so the after hook also runs only on that
		// thread.
		if (client.isSameThread()) EarthBoundaryClient.afterNativeBorderInitialization(client);
	}
}
