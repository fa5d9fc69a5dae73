package net.neoforged.fml.startup.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.startup.ModLauncher;
import net.neoforged.fml.startup.ServerMain;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in dedicated server started in-process, as the README's command starts it. */
class ServerRunTest {
    @TempDir Path dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    String run(String levelType, String worldFile, String console) throws Exception {
        Files.writeString(dir.resolve("server.properties"), "level-type=" + levelType + "\nlevel-seed=1\n");
        Files.createDirectories(dir.resolve("config"));
        if (worldFile != null) Files.writeString(dir.resolve("config/vanilla-earth-world.json"), worldFile);
        ServerMain.run(ModLauncher.fromClassPath(), new String[] {"--gameDir", dir.toString()},
                new ByteArrayInputStream(console.getBytes(UTF_8)), new PrintStream(out, true, UTF_8));
        return out.toString(UTF_8);
    }

    @Test
    void earthPresetMakesASurvivalSpawnInsideTheGeographicBorder() throws Exception {
        String log = run("garsavex:earth_326", null, "join Alex\ngarsavex capitals nearest\nstop\n");
        // 1:326 maps the globe to 122,790 by 61,394 blocks.
        assertTrue(log.contains("world border X -61395.0 to 61395.0, Z -30697.0 to 30697.0"), log);
        Matcher spawn = Pattern.compile("Spawn (-?\\d+) (\\d+) (-?\\d+)").matcher(log);
        assertTrue(spawn.find() && Integer.parseInt(spawn.group(2)) > 63, log);
        assertTrue(log.contains("Capital villages are disabled in this saved profile."), log);
        assertTrue(log.contains("[to Alex] payload garsavex:geographic_boundary_v1 EarthBoundaryPayload[world=minecraft:overworld, "
                + "enabled=true, west=-61395, east=61395, north=-30697, south=30697]"), log);
    }

    @Test
    void commandsAnswerAtTheConsoleAndForAPlayer() throws Exception {
        String log = run("garsavex:earth_326", null,
                "garsavex locate 51.5 -0.1\njoin Alex\nas Alex garsavex tp 48.85 2.35\nas Alex garsavex coords\nstop\n");
        assertTrue(log.contains("X -35 / Z -17567 (fractional"), log);
        assertTrue(log.contains("[to Alex] Arrived at 48.850000, 2.350000; X 801 Y 80 Z -16663"), log);
        assertTrue(log.contains("[to Alex] X 801 / Z -16663; lat 48.850925 / lon 2.349828; land;"), log);
    }

    @Test
    void unknownEarthPresetIsRefused() {
        assertThrows(IllegalStateException.class, () -> run("garsavex:nowhere", null, "stop\n"));
        assertTrue(out.toString(UTF_8).contains("unknown or invalid server.properties level-type='garsavex:nowhere'"));
    }

    @Test
    void worldFileChangesTheNewWorldAndABadKeyStopsTheStart() throws Exception {
        String log = run("garsavex:earth", "{\"capital_villages\":true}", "garsavex capitals nearest\nstop\n");
        assertTrue(log.contains("Scale 1:326; worldwide entries 22;"), log);
        assertThrows(IllegalStateException.class, () -> run("garsavex:earth", "{\"capital_villages\":true,\"bogus\":1}", "stop\n"));
        assertTrue(out.toString(UTF_8).contains("Unknown creation setting: bogus"));
    }
}
