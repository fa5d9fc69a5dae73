/*
 * Builds a server whose overworld is an Earth world with a chosen survival_version and
 * wrap_policy, then checks the NeoForge boundary networking. Payload handlers and player events
 * are registered before any player joins. A survival 2 world must disconnect a client whose
 * connection offers only the boundary payload channel, naming the cylinder channels and sending
 * nothing. A survival 1 world needs no matching client and gives an update with neither a payload
 * nor a rejection.
 */
package garsavex.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.TestEarth;
import garsavex.network.EarthBoundaryNetworking;
import garsavex.network.EarthBoundaryPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Test;

class NeoForgeEarthNetworkingTest {
    /** A server whose overworld is an Earth world of the given survival version and wrap policy. */
    static MinecraftServer server(int survival, int wrap) {
        // The Earth overworld is the only stem, and it is passed into the server's registry
        // access.
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        // The survival and wrap values are spliced into the 1:326 config JSON as text.
        stems.register(LevelStem.OVERWORLD, TestEarth.overworld(TestEarth.config(326,
                "\"survival_version\":" + survival + ",\"wrap_policy\":" + wrap + ",")));
        PrimaryLevelData data = new PrimaryLevelData("world", new WorldOptions(1L, true, false));
        data.setInitialized(true);
        MinecraftServer server = new MinecraftServer(new LayeredRegistryAccess<>(List.of(RegistryLayer.values()),
                new RegistryAccess.ImmutableRegistryAccess(List.of(stems))), data, Path.of("world"));
        // loadLevel creates the overworld that server.overworld() returns to the tests.
        server.loadLevel();
        return server;
    }

    @Test
    void refusesAClientWithoutTheCylinderChannelsOfASurvivalTwoWorld() {
        // Registration comes before any player is placed, so the join goes through the registered
        // handlers.
        NeoForgeEarthNetworking.registerPayloads(new RegisterPayloadHandlersEvent());
        NeoForgeEarthNetworking.registerPlayerEvents(NeoForge.EVENT_BUS);
        // Survival version 2 with wrap policy 1 is the case that must demand a matching client.
        MinecraftServer server = server(2, 1);
        assertTrue(EarthBoundaryNetworking.requiresMatchingClient(server));
        // The client speaks the boundary protocol, but it lacks the cylinder channels.
        Connection client = new Connection(List.of(EarthBoundaryPayload.ID.id()));
        server.getPlayerList().placeNewPlayer(client, new ServerPlayer(server, server.overworld(), "player", 0));
        // The player must be disconnected during placeNewPlayer, with a reason that mentions the
        // cylinder channels.
        assertFalse(client.isConnected());
        assertTrue(client.getDisconnectedReason().getString().contains("cylinder"));
        // Nothing may be sent to the client before it is refused.
        assertTrue(client.sentPayloads().isEmpty());
    }

    @Test
    void onlySurvivalTwoNeedsAMatchingClient() {
        MinecraftServer server = server(1, 0);
        assertFalse(EarthBoundaryNetworking.requiresMatchingClient(server));
        // For a survival 1 world, the update carries neither a payload to send nor a rejection.
        var update = EarthBoundaryNetworking.update(new ServerPlayer(server, server.overworld(), "player", 0), false, false);
        assertNull(update.payload());
        assertNull(update.rejection());
        // Record equality also checks that Update has no other state beyond these two fields.
        assertEquals(new EarthBoundaryNetworking.Update(null, null), update);
    }
}
