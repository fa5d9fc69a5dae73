// Stand-in for Minecraft's ServerboundMovePlayerPacket: a player's reported position and rotation;
// either may be absent, and the current one is used instead.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final boolean hasPos;
    private final boolean hasRot;

    public ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean hasPos,
            boolean hasRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
    }

    public double getX(double current) {
        return hasPos ? x : current;
    }

    public double getY(double current) {
        return hasPos ? y : current;
    }

    public double getZ(double current) {
        return hasPos ? z : current;
    }

    public float getYRot(float current) {
        return hasRot ? yRot : current;
    }

    public float getXRot(float current) {
        return hasRot ? xRot : current;
    }

    @Override
    public String toString() {
        return "position " + x + " " + y + " " + z;
    }
}
