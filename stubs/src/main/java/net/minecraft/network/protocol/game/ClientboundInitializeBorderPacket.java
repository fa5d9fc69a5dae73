// Stand-in for Minecraft's ClientboundInitializeBorderPacket: the whole world border state sent
// to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;

public record ClientboundInitializeBorderPacket(double newCenterX, double newCenterZ, double oldSize, double newSize,
        long lerpTime, int newAbsoluteMaxSize, int warningBlocks, int warningTime) {
    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this(border.getCenterX(), border.getCenterZ(), border.getSize(), border.getLerpTarget(),
                border.getLerpRemainingTime(), border.getAbsoluteMaxSize(), border.getWarningBlocks(), border.getWarningTime());
    }
}
