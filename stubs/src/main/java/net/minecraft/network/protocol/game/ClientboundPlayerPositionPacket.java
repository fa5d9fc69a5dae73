// Stand-in for Minecraft's ClientboundPlayerPositionPacket: tells a client where its player now is.
package net.minecraft.network.protocol.game;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) {
}
