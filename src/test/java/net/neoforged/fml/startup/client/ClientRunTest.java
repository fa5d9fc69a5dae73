/*
 * Drives the client entry point in the same process with scripted console lines and reads back
 * what it prints. Each test feeds press, type, respawn and stop lines. It then matches log text
 * about the creation screen, the border the client holds, and where the wall and vignette are
 * drawn. run gives every test a fresh temporary game folder.
 */
package net.neoforged.fml.startup.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.startup.ClientMain;
import net.neoforged.fml.startup.ModLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in client started in-process, as the README's command starts it (in a JVM of its own: Mixin's side is CLIENT). */
class ClientRunTest {
    /** Customize opens the mod's screen; a seed there, then the scale it names. */
    static final String EARTH = "press garsavex.creation.configure\ntype 2 1\npress garsavex.creation.scale.";
    @TempDir Path dir;

    /**
     * The print stream flushes automatically. The whole log is returned once ClientMain.run ends
     * after the stop line.
     */
    String run(String console) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClientMain.run(ModLauncher.fromClassPath("CLIENT"), new String[] {"--gameDir", dir.toString()},
                new ByteArrayInputStream(console.getBytes(UTF_8)), new PrintStream(out, true, UTF_8));
        return out.toString(UTF_8);
    }

    @Test
    void theCreationScreenCreatesAnEarthWorldAtTheChosenScaleWithItsOptions() {
        // The scale button is pressed a second time on purpose, after it has become the selected
        // one.
        String log = run(EARTH + "543\npress garsavex.creation.scale.543\ntype 1 Earth\n"
                + "press options.generic_value[garsavex.creation.capital.short, options.off]\npress garsavex.creation.create\n"
                + "garsavex capitals status\nstop\n");
        // The scale selected refuses a second press, with its tooltip.
        assertTrue(log.contains("garsavex.creation.scale.543 is inactive: garsavex.creation.scale.543.info"), log);
        assertTrue(log.contains("Preparing level \"Earth\""), log);
        // At 1:543 the rectangle spans 73720 blocks in X and 36860 in Z, twice as wide as it is
        // tall.
        assertTrue(log.contains("world border X -36860.0 to 36860.0, Z -18430.0 to 18430.0"), log);
        // Capitals, off in the preset, were switched on.
        assertTrue(log.contains("Scale 1:543; worldwide entries 22;"), log);
    }

    @Test
    void theClientAppliesRemovesAndRechecksTheBorderRectangle() {
        // The server's border changes reach the client with the border packet of the next respawn: the square
        // first shrinks around the centre, then grows and moves east, where the small square would miss the
        // rectangle had the client kept it on through the packet.
        String log = run(EARTH + "543\npress garsavex.creation.create\nworldborder set 10\nrespawn\nworldborder set 200000\n"
                + "worldborder center 100000 0\nrespawn\nstop\n");
        // The regex collects every Client border line in order, so both the count and the sequence
        // must match. The square of 200000 centred on x 100000 runs from X 0 to 200000; cut to the
        // map's X of ±36860, that gives X 0 to 36860.
        assertEquals(List.of("X -36860.0 to 36860.0, Z -18430.0 to 18430.0", "X -36860.0 to 36860.0, Z -18430.0 to 18430.0",
                "X -5.0 to 5.0, Z -5.0 to 5.0", "X -5.0 to 5.0, Z -5.0 to 5.0", "X -5.0 to 5.0, Z -5.0 to 5.0",
                "X 0.0 to 36860.0, Z -18430.0 to 18430.0", "X 0.0 to 200000.0, Z -100000.0 to 100000.0"),
                Pattern.compile("Client border (.*)").matcher(log).results().map(m -> m.group(1)).toList(), log);
    }

    @Test
    void theWallAndTheVignetteAreDrawnAtTheNativeSquare() {
        // The game's Create, relabelled by the mod, makes the preset's 1:326 Earth.
        String log = run("press garsavex.creation.create\nstop\n");
        // At 1:326 the rectangle reaches ±61395 in X.
        assertTrue(log.contains("Client border X -61395.0 to 61395.0"), log);
        // The first frame in the world: the rectangle is on the border, yet the wall stands at the square.
        Matcher drawn = Pattern.compile("Wall X -29999984.0 to 29999984.0, Z -29999984.0 to 29999984.0, ([\\d.]+) from the camera; "
                + "vignette ([\\d.]+) from the player").matcher(log.lines().filter(line -> line.startsWith("Wall")).findFirst().orElse(""));
        assertTrue(drawn.matches(), log);
        // A distance above 29.9 million shows the wall is drawn at the far square edge, not at the
        // rectangle. The next check requires the vignette to use the same distance.
        assertTrue(Double.parseDouble(drawn.group(1)) > 29_900_000, log);
        assertEquals(drawn.group(1), drawn.group(2), log);
    }
}
