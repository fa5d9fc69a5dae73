// Stand-in for Minecraft's ClientboundInitializeBorderPacket: the whole world border state sent
// to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;

public class ClientboundInitializeBorderPacket {
    private final double newCenterX;
    private final double newCenterZ;
    private final double oldSize;
    private final double newSize;
    private final long lerpTime;
    private final int newAbsoluteMaxSize;
    private final int warningBlocks;
    private final int warningTime;

    public ClientboundInitializeBorderPacket(WorldBorder border) {
        newCenterX = border.getCenterX();
        newCenterZ = border.getCenterZ();
        oldSize = border.getSize();
        newSize = border.getLerpTarget();
        lerpTime = border.getLerpRemainingTime();
        newAbsoluteMaxSize = border.getAbsoluteMaxSize();
        warningBlocks = border.getWarningBlocks();
        warningTime = border.getWarningTime();
    }

    public double getNewCenterX() {
        return newCenterX;
    }

    public double getNewCenterZ() {
        return newCenterZ;
    }

    public double getOldSize() {
        return oldSize;
    }

    public double getNewSize() {
        return newSize;
    }

    public long getLerpTime() {
        return lerpTime;
    }

    public int getNewAbsoluteMaxSize() {
        return newAbsoluteMaxSize;
    }

    public int getWarningBlocks() {
        return warningBlocks;
    }

    public int getWarningTime() {
        return warningTime;
    }
}
