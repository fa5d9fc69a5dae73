// Stand-in for Minecraft's ClientPacketListener: the client's side of a server connection; it
// applies the world border packet to the client level's border.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.world.level.border.WorldBorder;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void handleInitializeBorder(ClientboundInitializeBorderPacket packet) {
        // Runs on the calling thread, while Minecraft's listener first moves the packet onto the
        // client thread.
        WorldBorder border = minecraft.level.getWorldBorder();
        border.setCenter(packet.newCenterX(), packet.newCenterZ());
        long lerpTime = packet.lerpTime();
        if (lerpTime > 0L) {
            border.lerpSizeBetween(packet.oldSize(), packet.newSize(), lerpTime);
        } else {
            border.setSize(packet.newSize());
        }
        border.setAbsoluteMaxSize(packet.newAbsoluteMaxSize());
        border.setWarningBlocks(packet.warningBlocks());
        border.setWarningTime(packet.warningTime());
    }
}
