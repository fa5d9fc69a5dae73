package garsavex.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import garsavex.TestEarth;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.startup.InGame;

import org.junit.jupiter.api.Test;

/** Immersive Aircraft riders (its stand-in installed), through AircraftRiderWatchMixin. */
class AircraftRidersTest {
    @Test
    void placesTheRiderOfAnAircraftOnlyOutsideEntityTickingChunks() throws Throwable {
        InGame.run(AircraftRidersTest.class, "aircraft", "immersive_aircraft");
    }

    static void aircraft() throws Exception {
        MinecraftServer server = new MinecraftServer(new LayeredRegistryAccess<>(List.of(RegistryLayer.values()),
                new RegistryAccess.ImmutableRegistryAccess(List.of())), null, Files.createTempDirectory("garsavex"));
        ServerLevel level = new ServerLevel(server, new PrimaryLevelData("world", new WorldOptions(1L, false, false)),
                Level.OVERWORLD, TestEarth.overworld(TestEarth.shipped()), 1L);
        ServerPlayer pilot = new ServerPlayer(server, level, "pilot", 0);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, new Connection(List.of()), pilot);
        Entity plane = (Entity) Class.forName("immersive_aircraft.entity.AircraftEntity", true, AircraftRidersTest.class.getClassLoader())
                .getConstructor(EntityType.class, Level.class).newInstance(EntityType.BOAT, level);
        plane.setPos(100, 80, 100);
        pilot.startRiding(plane, true);
        // The chunk is not generated, so it does not tick the aircraft: the move places the rider.
        connection.handleMoveVehicle(new ServerboundMoveVehiclePacket(200, 80, 100, 0, 0));
        assertEquals(200.0, pilot.getX());
        // In an entity-ticking chunk the rider is left to the aircraft's own tick.
        level.getChunkSource().getChunk(201 >> 4, 100 >> 4, ChunkStatus.FULL, true);
        connection.handleMoveVehicle(new ServerboundMoveVehiclePacket(201, 80, 100, 0, 0));
        assertEquals(200.0, pilot.getX());
    }
}
