package garsavex.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.client.EarthBoundaryClient;
import garsavex.network.EarthBoundaryPayload;
import garsavex.worldgen.boundary.GeographicBorderAccess;
import garsavex.worldgen.boundary.GeographicBounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.startup.InGame;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.junit.jupiter.api.Test;

/** The client side of the border payload; the border mixin applies, the client border-init mixin's hooks are called as it calls them. */
class NeoForgeEarthClientTest {
    @Test
    void theClientAttachesTheReceivedRectangleToItsLevelsBorder() throws Throwable {
        InGame.run(NeoForgeEarthClientTest.class, "border");
    }

    static ClientLevel level(ResourceKey<Level> dimension) {
        return new ClientLevel(dimension, Holder.direct(new DimensionType(-64, 384, 384)),
                new RegistryAccess.ImmutableRegistryAccess(List.of()));
    }

    static void border() {
        var events = BusBuilder.builder().build();
        NeoForgeEarthClient.register(events);
        Minecraft client = Minecraft.getInstance();
        Connection connection = new Connection(List.of());
        ClientPacketListener listener = new ClientPacketListener(client, connection);
        ClientLevel nether = level(Level.NETHER), overworld = level(Level.OVERWORLD);
        EarthBoundaryPayload earth = EarthBoundaryPayload.forWorld(Level.OVERWORLD.location(),
                new GeographicBounds(-4000, 4000, -2000, 2000));
        // The overworld's rectangle, received while the client is still in the nether, waits for the overworld.
        client.setConnection(listener, nether);
        NeoForgeEarthClient.receive(earth);
        assertNull(((GeographicBorderAccess) nether.getWorldBorder()).garsavex$getGeographicBounds());
        client.setConnection(listener, overworld);
        events.post(new ClientTickEvent.Post());
        WorldBorder border = overworld.getWorldBorder();
        assertEquals(-4000, border.getMinX());
        assertEquals(2000, border.getMaxZ());
        // A disabled payload takes the rectangle off; the next one puts it back.
        NeoForgeEarthClient.receive(EarthBoundaryPayload.forWorld(Level.OVERWORLD.location(), null));
        assertNull(((GeographicBorderAccess) border).garsavex$getGeographicBounds());
        NeoForgeEarthClient.receive(earth);
        assertEquals(earth.bounds(), ((GeographicBorderAccess) border).garsavex$getGeographicBounds());
        // The server's border moves off the rectangle: reapplied after the native init, it no longer fits.
        WorldBorder moved = new WorldBorder();
        moved.setCenter(20_000, 0);
        moved.setSize(1000);
        EarthBoundaryClient.beforeNativeBorderInitialization(client);
        listener.handleInitializeBorder(new ClientboundInitializeBorderPacket(moved));
        EarthBoundaryClient.afterNativeBorderInitialization(client);
        assertNull(((GeographicBorderAccess) border).garsavex$getGeographicBounds());
        assertEquals(19_500, border.getMinX());
        assertTrue(connection.getDisconnectedReason().getString().contains("Invalid Vanilla Earth geographic boundary"));
    }
}
