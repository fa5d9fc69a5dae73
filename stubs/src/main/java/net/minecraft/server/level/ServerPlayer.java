// Stand-in for Minecraft's ServerPlayer: a connected player in a server level; chat messages go to
// its connection; it goes through portals.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level);
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public String getScoreboardName() {
        return name;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    @Override
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // The actionBar flag is ignored and every message goes to chat; Minecraft shows an
        // action-bar message above the hotbar instead.
        sendSystemMessage(message);
    }

    /**
     * Goes where a portal's transition leads, tells the client where it now is and, on a change of level, posts
     * NeoForge's dimension-change event.
     */
    public ServerPlayer changeDimension(DimensionTransition transition) {
        ResourceKey<Level> from = level().dimension();
        Vec3 pos = transition.pos();
        teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, Set.of(), transition.yRot(), transition.xRot());
        connection.send(new ClientboundPlayerPositionPacket(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot()));
        if (from != transition.newLevel().dimension()) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, transition.newLevel().dimension()));
        }
        return this;
    }

    /** Commands typed by this player run at its position, in its level, with its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), permissionLevel, this, server);
    }
}
