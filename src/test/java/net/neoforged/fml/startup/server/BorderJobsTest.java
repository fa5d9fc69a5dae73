/*
 * Runs a server inside the game loader with two extra mods installed and writes a world file that
 * turns on circumnavigation and capital villages. It feeds scripted console lines and, while the
 * server is still up, runs checks against the live server. It then matches the printed log for the
 * refused connection, the boundary payload, polar clamping, portal exits, the wildlife toggle and
 * the capital status line.
 */
package net.neoforged.fml.startup.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.neoforged.fml.startup.InGame;
import net.neoforged.fml.startup.ServerMain;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.Test;

/**
 * Job 6 (the border keeps play on the map) and the wildlife and capital-status commands, in an Earth cylinder
 * that the stand-in server makes from its world file with the Exotic Worlds and Naturalist stand-ins installed.
 */
class BorderJobsTest {
    @Test
    void anEarthCylinderKeepsPlayOnTheMapAndAnswersItsCommands() throws Throwable {
        // The two extra names are mod folders the launcher installs beside the class root.
        InGame.run(BorderJobsTest.class, "cylinder", "exotic_worlds", "naturalist");
    }

    static void cylinder() throws Exception {
        // The script joins one player without the mod and one with it, then moves the second
        // player past the north edge and through portals. It ends with the wildlife and capitals
        // commands.
        String log = whileRunning("{\"circumnavigation\":true,\"capital_villages\":true}", "join Ann vanilla\njoin Cam\n"
                + "move Cam 0.5 80 -30800\nportal Cam\nmove Cam 0.5 80 -1800.5\nportal Cam\nportal Cam\nmove Cam 0.5 80 4000.5\n"
                + "portal Cam\ngarsavex wildlife enabled false\ngarsavex capitals status\n", BorderJobsTest::keepsPlayOnTheMap);
        // A client without the mod is refused; one with it and Exotic Worlds is sent the cylinder's border: round the
        // globe, between the map's poles.
        assertTrue(Pattern.compile("Ann lost connection: This .* cylinder requires a matching .* client and Exotic Worlds 1.4.6").matcher(log).find(), log);
        // West and east sit at the square's full ±29999984, because a cylinder keeps them; north
        // and south are cut to ±30697.
        assertTrue(log.contains("[to Cam] payload garsavex:geographic_boundary_v1 EarthBoundaryPayload[world=minecraft:overworld, "
                + "enabled=true, west=-29999984, east=29999984, north=-30697, south=30697]"), log);
        // Polar clamp: a move past the north edge stops with the body just inside it.
        assertTrue(log.contains("Cam is at 0.50 80.00 -30696.70 in minecraft:overworld"), log);
        // Portals: one whose exit lies on the map takes the player; one whose exit would lie past the south edge
        // takes no one, and says why.
        assertTrue(Pattern.compile("Cam is at 4.50 \\d+.00 -14403.50 in minecraft:overworld").matcher(log).find(), log);
        assertTrue(log.contains("[to Cam] This portal would exit outside this Earth's supported map."), log);
        assertTrue(log.contains("Cam is at 0.50 80.00 4000.50 in minecraft:the_nether"), log);
        assertTrue(log.contains("Geographic Naturalist animals disabled in this world."), log);
        // Status counts every capital of the plan by its state and lists none of them.
        var status = Pattern.compile("Scale 1:326; worldwide entries 22; plan [\\d.]+ s; \\{(.*)}\\.").matcher(log);
        assertTrue(status.find(), log);
        assertEquals(22, Pattern.compile("=(\\d+)").matcher(status.group(1)).results().mapToInt(m -> Integer.parseInt(m.group(1))).sum(), log);
        // No arrow in the log shows that no capital was listed one by one.
        assertFalse(log.contains("→"), log);
    }

    /**
     * Called from the read of lastLine after the scripted lines are used up, while the server is
     * still running.
     */
    static void keepsPlayOnTheMap(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Border limits: the square, cut to the map's north and south (a cylinder keeps the square's east and west).
        var border = overworld.getWorldBorder();
        // A size of 100000 centred on 0 gives a minimum X of -50000, while the maximum Z is cut to
        // the map edge at 30697.
        border.setSize(100000);
        assertEquals(-50000, border.getMinX());
        assertEquals(30697, border.getMaxZ());
        // Exterior ocean: past the south edge only water at sea level minus one and air above it are set, in the
        // level and in the region a chunk's features write through.
        BlockPos exterior = new BlockPos(0, 100, 31000);
        // z 31000 lies past the south edge at 30697, so placing stone there must be refused.
        assertFalse(overworld.setBlock(exterior, Blocks.STONE.defaultBlockState(), 3));
        var chunk = overworld.getChunk(0, exterior.getZ() >> 4);
        // Builds a features-step region over just this chunk, with a cache of radius 0, so that
        // region writes face the same rule.
        var noise = new ChunkDependencies(List.of(ChunkStatus.NOISE));
        var region = new WorldGenRegion(overworld, StaticCache2D.create(0, exterior.getZ() >> 4, 0,
                (x, z) -> new GenerationChunkHolder(chunk.getPos(), chunk)), new ChunkStep(ChunkStatus.FEATURES, noise, noise), chunk);
        assertFalse(region.setBlock(exterior, Blocks.STONE.defaultBlockState(), 2));
        // Cylinder respawn: Cam (the one player), left in the Nether, respawns in the overworld; the respawn is sent with the new
        // player, so the one left in the Nether stays put.
        ServerPlayer cam = server.getPlayerList().getPlayers().getFirst();
        // Respawning replaces the player object, so the new one is read through connection.player.
        cam.connection.handleRespawn();
        assertSame(overworld, cam.connection.player.serverLevel());
        // The old player object keeps the Nether position of z 4000.5 from the script.
        assertEquals(4000.5, cam.getZ());
    }

    /**
     * Starts the stand-in server in the game loader {@link InGame#run} made, in a new folder with the shipped 1:326
     * preset and the world file; runs the console lines, then the checks while the server is up, then stops it.
     * Returns what the console printed.
     */
    static String whileRunning(String worldFile, String console, Consumer<MinecraftServer> checks) throws Exception {
        // Every call gets a fresh folder. The server properties select the earth_326 level type
        // with seed 1.
        Path game = Files.createTempDirectory("garsavex");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("server.properties"), "level-type=garsavex:earth_326\nlevel-seed=1\n");
        // With a null world file, no world file is written.
        if (worldFile != null) Files.writeString(game.resolve("config/vanilla-earth-world.json"), worldFile);
        // A one-element array lets the listener lambda store the server it receives.
        MinecraftServer[] started = new MinecraftServer[1];
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> started[0] = event.getServer());
        // This stream follows the console lines. Its first read runs the checks once on the
        // started server and clears the slot; every read returns -1, which ends the input. If the
        // server never started, the checks do not run.
        InputStream lastLine = new InputStream() {
            @Override
            public int read() {
                if (started[0] != null) checks.accept(started[0]);
                started[0] = null;
                return -1;
            }
        };
        var out = new ByteArrayOutputStream();
        // InGame.launcher() is only set inside InGame.run, so this method must be called from a
        // body that run is executing.
        ServerMain.run(InGame.launcher(), new String[] {"--gameDir", game.toString()}, new SequenceInputStream(
                new ByteArrayInputStream(console.getBytes(UTF_8)), lastLine), new PrintStream(out, true, UTF_8));
        return out.toString(UTF_8);
    }
}
