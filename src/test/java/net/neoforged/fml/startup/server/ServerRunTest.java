/*
 * Starts the dedicated server inside this process for each test and checks what it prints or
 * builds. run writes server.properties with the level type and a fixed seed, and optionally the
 * config world file. It then drives ServerMain with a scripted console and returns everything
 * printed into out. Most tests search that log for exact lines, while redSand and aquatic name a
 * static method that InGame.run runs, which reads the live server through
 * BorderJobsTest.whileRunning. Refusal tests expect an IllegalStateException and then read the
 * reason already written to out.
 */
package net.neoforged.fml.startup.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthBiomeSource;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.startup.InGame;
import net.neoforged.fml.startup.ModLauncher;
import net.neoforged.fml.startup.ModsToml;
import net.neoforged.fml.startup.ServerMain;
import net.neoforged.fml.startup.TransformingClassLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in dedicated server started in-process, as the README's command starts it. */
class ServerRunTest {
    /**
     * JUnit gives each test its own empty directory, used as --gameDir, so properties, config
     * files and saves never carry over from one test to the next; repeated run calls within one
     * test share it.
     */
    @TempDir Path dir;
    /**
     * Never reset, so in a test that calls run twice the second result also holds the first run's
     * output, and a test whose run throws can still read what was printed before the throw.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A run with the stand-ins of the named other mods installed. */
    String run(String levelType, String worldFile, String console, String... standIns) throws Exception {
        // Rewritten on every call; the fixed seed keeps world generation, and so the asserted
        // heights, the same on every run.
        Files.writeString(dir.resolve("server.properties"), "level-type=" + levelType + "\nlevel-seed=1\n");
        Files.createDirectories(dir.resolve("config"));
        // With null nothing is written, so a world file left by an earlier run in the same test
        // stays in place; nothing here deletes it.
        if (worldFile != null) Files.writeString(dir.resolve("config/vanilla-earth-world.json"), worldFile);
        // Every console script in this class ends with stop as its last line.
        ServerMain.run(InGame.launcher(null, standIns), new String[] {"--gameDir", dir.toString()},
                new ByteArrayInputStream(console.getBytes(UTF_8)), new PrintStream(out, true, UTF_8));
        return out.toString(UTF_8);
    }

    @Test
    void earthPresetMakesASurvivalSpawnInsideTheGeographicBorder() throws Exception {
        // With no world file the saved profile keeps capital villages off, which the log line
        // below confirms; the border asserted next is the mapped rectangle centred on 0, half of
        // 122,790 being 61,395 and half of 61,394 being 30,697.
        String log = run("garsavex:earth_326", null, "join Alex\ngarsavex capitals nearest\nstop\n");
        // 1:326 maps the globe to 122,790 by 61,394 blocks.
        assertTrue(log.contains("world border X -61395.0 to 61395.0, Z -30697.0 to 30697.0"), log);
        // The Y group has no minus sign, so a spawn below Y 0 would not match and find would fail;
        // the Y must also be above 63, the vanilla sea level.
        Matcher spawn = Pattern.compile("Spawn (-?\\d+) (\\d+) (-?\\d+)").matcher(log);
        assertTrue(spawn.find() && Integer.parseInt(spawn.group(2)) > 63, log);
        assertTrue(log.contains("Capital villages are disabled in this saved profile."), log);
        // The joining player receives the same bounds as a payload, in whole blocks.
        assertTrue(log.contains("[to Alex] payload garsavex:geographic_boundary_v1 EarthBoundaryPayload[world=minecraft:overworld, "
                + "enabled=true, west=-61395, east=61395, north=-30697, south=30697]"), log);
    }

    @Test
    void commandsAnswerAtTheConsoleAndForAPlayer() throws Exception {
        // The console locates a point before anyone joins, and the player's tp and coords answers
        // go to that player only; the last border is 100,000 wide around X 200,000, so it spans X
        // 150,000 to 250,000, wholly east of the 61,395 edge.
        String log = run("garsavex:earth_326", null,
                "garsavex locate 51.5 -0.1\njoin Alex\nas Alex garsavex tp 48.85 2.35\nas Alex garsavex coords\n"
                + "worldborder set 100000\nworldborder center 200000 0\nstop\n");
        assertTrue(log.contains("X -35 / Z -17567 (fractional"), log);
        assertTrue(log.contains("[to Alex] Arrived at 48.850000, 2.350000; X 801 Y 80 Z -16663"), log);
        // coords reports the latitude and longitude of the whole-block position X 801 / Z -16663,
        // so they differ slightly from the 48.85, 2.35 asked for.
        assertTrue(log.contains("[to Alex] X 801 / Z -16663; lat 48.850925 / lon 2.349828; land;"), log);
        // The border mixin refuses, and the command mixin reports it as a command error.
        assertTrue(log.contains("rejected this world border: the proposed square does not intersect the Earth rectangle"), log);
    }

    @Test
    void theHimalayaRiseFarAboveTheLowlands() throws Exception {
        String log = run("garsavex:earth_326", null, "join Alex\nas Alex garsavex tp 27.99 86.93\nas Alex garsavex tp 48.85 2.35\nstop\n");
        Matcher arrival = Pattern.compile("Arrived at [^;]+; X -?\\d+ Y (\\d+)").matcher(log);
        assertTrue(arrival.find(), log);
        // The first match is the arrival at Everest's coordinates, and the second find reads the
        // Paris arrival, because the script teleports in that order.
        int everest = Integer.parseInt(arrival.group(1));
        assertTrue(arrival.find(), log);
        // Without the mountain density both stand at the flat inland height.
        assertTrue(everest > Integer.parseInt(arrival.group(1)) + 15, log);
    }

    @Test
    void redSandLiesInTheAustralianDesertOnly() throws Throwable {
        InGame.run(ServerRunTest.class, "redSand");
    }

    /** The surface blocks of generated chunks in the shipped 1:326 preset. */
    static void redSand() throws Exception {
        BorderJobsTest.whileRunning(null, "", server -> redSand(server.overworld()));
    }

    static void redSand(ServerLevel level) {
        // The cast requires the overworld to use EarthBiomeSource; its config gives the geographic
        // data, whose mapper turns latitude and longitude into block coordinates.
        EarthGeoData data = EarthGeoData.require(((EarthBiomeSource) level.getChunkSource().getGenerator().getBiomeSource()).config());
        BlockCoordinate desert = data.mapper().geoToBlock(-25, 133);
        assertEquals(Blocks.RED_SAND, surface(level, desert.blockX(), desert.blockZ()).getBlock());
        // Due south to the coast: the beach keeps its sand.
        int z = desert.blockZ();
        while (data.getSignedCoastDistance(desert.blockX() + 0.5, z + 0.5) > 1) z++;
        // The loop above steps +Z, one block south at a time, sampling block centres at +0.5,
        // until the signed coast distance falls to 1 or less; that first block near the coast must
        // stay plain sand.
        assertEquals(Blocks.SAND, surface(level, desert.blockX(), z).getBlock());
        BlockCoordinate paris = data.mapper().geoToBlock(48.85, 2.35);
        // Paris is the control case: an inland point there keeps grass, so red sand is not laid
        // everywhere.
        assertEquals(Blocks.GRASS_BLOCK, surface(level, paris.blockX(), paris.blockZ()).getBlock());
    }

    static BlockState surface(ServerLevel level, int x, int z) {
        // OCEAN_FLOOR_WG ignores water, so at sea this finds the seabed; the height is the first
        // free Y above the top solid block, hence the -1: a height of 80 reads the block at Y 79.
        return level.getBlockState(new BlockPos(x, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1, z));
    }

    @Test
    void aChunkNearACapitalPlansAndCommitsItsVillageAsItGenerates() throws Exception {
        // The world file turns capital villages on, and the teleport makes the chunks at Paris
        // generate before capitals nearest runs.
        String log = run("garsavex:earth_326", "{\"capital_villages\":true}",
                "join Alex\nas Alex garsavex tp 48.8566 2.3522\nas Alex garsavex capitals nearest\nstop\n");
        // Only the chunks generated at Paris ask for its plan before the command, which finds the start in the planned chunk.
        assertTrue(Pattern.compile("\\[to Alex] Paris, France; .* native town centre distance [\\d.]+ km; plains; "
                + "committed_native_start").matcher(log).find(), log);
    }

    @Test
    void naturalistWildlifeFollowsTheShippedRangesUntilTheWorldTurnsItOff() throws Exception {
        // One player stands in Ohio and the other in France, with the naturalist mod installed;
        // after both checks the console switches the wildlife policy off and the first player
        // checks again.
        String log = run("garsavex:earth_326", "{\"geographic_naturalist_animals\":true}", "join Alex\njoin Bea\n"
                + "as Alex garsavex tp 40 -83\nas Bea garsavex tp 46 2\nas Alex garsavex wildlife check naturalist:deer\n"
                + "as Bea garsavex wildlife check naturalist:deer\ngarsavex wildlife enabled false\n"
                + "as Alex garsavex wildlife check naturalist:deer\nstop\n", "naturalist");
        // White-tailed deer live in Ohio, not in France.
        assertTrue(log.contains("[to Alex] naturalist:deer at 39.999856, -83.000396 | policy enabled | range ALLOWED |"), log);
        assertTrue(log.contains("[to Bea] naturalist:deer at 46.001226, 2.000946 | policy enabled | range OUT_OF_RANGE |"), log);
        // Only the policy field flips; the range verdict for the same spot is reported unchanged.
        assertTrue(log.contains("[to Alex] naturalist:deer at 39.999856, -83.000396 | policy disabled | range ALLOWED |"), log);
    }

    @Test
    void theHybridAquaticIntegrationNeedsTheModAndIsOnWithIt() throws Throwable {
        // Without the hybrid_aquatic mod, asking for its integration stops the start, and the
        // reason is read from out after the throw.
        assertThrows(IllegalStateException.class, () -> run("garsavex:earth_326", AQUATIC, "stop\n"));
        assertTrue(out.toString(UTF_8).contains("Optional integration geographic_hybrid_aquatic requires"), out.toString(UTF_8));
        InGame.run(ServerRunTest.class, "aquatic", "hybrid_aquatic", "lithostitched");
    }

    /**
     * Reused by the natural-spawn test, where substring(1) drops the opening brace so that these
     * keys join another JSON object.
     */
    static final String AQUATIC = "{\"optional_integrations\":{\"geographic_hybrid_aquatic\":true}}";

    static void aquatic() throws Exception {
        BorderJobsTest.whileRunning(AQUATIC, "", server -> assertTrue(((EarthBiomeSource) server.overworld().getChunkSource()
                .getGenerator().getBiomeSource()).integrations().hybridAquatic()));
    }

    @Test
    void aRiddenAircraftCarriesItsRiderWhereItsChunkDoesNotTick() throws Exception {
        // move places the ridden aircraft at Y 90; the rider is asserted 1.5 blocks higher, at
        // 91.50, with the same X and Z.
        String log = run("garsavex:earth_326", null, "join Alex\nride Alex immersive_aircraft:aircraft\nmove Alex 2000.5 90 -20000.5\n"
                + "stop\n", "immersive_aircraft");
        // Nothing generated the chunk there, so it does not tick the aircraft: the mixin puts the rider on it.
        assertTrue(log.contains("Alex is at 2000.50 91.50 -20000.50 in minecraft:overworld, riding immersive_aircraft:aircraft at "
                + "2000.50 90.00 -20000.50"), log);
    }

    @Test
    void naturalSpawnsNearAPlayerFollowTheRangesOfNaturalistAndHybridAquatic() throws Exception {
        // Prefixing AQUATIC without its first brace gives one object holding both settings; the
        // assertion keeps only the four spawn outcomes in order, so a missing or extra outcome
        // fails it.
        String log = run("garsavex:earth_326", "{\"geographic_naturalist_animals\":true," + AQUATIC.substring(1),
                "join Alex\njoin Bea\nas Alex garsavex tp 40 -83\nspawn Alex creature\nas Alex garsavex tp 48.85 2.35\nspawn Alex creature\n"
                + "as Alex garsavex tp 0 -30\nmove Bea -10232.5 62 1.5\nspawn Bea water_creature\n"
                + "as Alex garsavex tp 75 0\nmove Bea 1.5 62 -25581.5\nspawn Bea water_creature\nstop\n",
                "naturalist", "hybrid_aquatic", "lithostitched");
        // Deer graze the plains of Ohio, not those of France; tuna swim in the equatorial Atlantic (where Alex's
        // boat loaded the chunk), not in the Arctic.
        assertEquals(List.of("naturalist:deer spawned at -28310.50 80.00 -13643.50 in minecraft:overworld", "Nothing spawned",
                "hybrid_aquatic:tuna spawned at -10232.50 62.00 1.50 in minecraft:overworld", "Nothing spawned"),
                log.lines().filter(line -> line.contains(" spawned at ") || line.equals("Nothing spawned")).toList(), log);
    }

    @Test
    void theLegacyCapitalSelectorGetsTheLevelsGeneratorWhenTheLevelLoads() throws Exception {
        // A custom preset (kept as it is) from another data root: the 1:543 one with policy-1 capitals.
        Path presets = Files.createDirectories(dir.resolve("pack/data/garsavex/worldgen/world_preset"));
        // Minecraft names a preset stored at data/garsavex/worldgen/world_preset/legacy.json as
        // garsavex:legacy, which is the level-type written below.
        try (var in = getClass().getResourceAsStream("/data/garsavex/worldgen/world_preset/earth_543.json")) {
            // The [^}]* part requires the regional object to hold no nested braces; if the pattern
            // is not found, replaceFirst leaves the preset unchanged.
            Files.writeString(presets.resolve("legacy.json"), new String(in.readAllBytes(), UTF_8)
                    .replaceFirst("\"policy_version\":4,\"regional\":\\{[^}]*}", "\"enabled\":true"));
        }
        ModLauncher base = ModLauncher.fromClassPath();
        List<ModLauncher.ModFile> files = new ArrayList<>(base.modFiles());
        // The pack folder becomes one more mod file with an empty mods.toml, so its data reaches
        // the server next to the class-path mods.
        files.add(new ModLauncher.ModFile(dir.resolve("pack").toUri().toURL(), ModsToml.parse("")));
        String self = "net/neoforged/fml/startup/ModLauncher.class";
        // The roots are the class-path mod roots plus the root ModLauncher.class was loaded from;
        // distinct drops that root when it is already a mod root.
        List<URL> roots = Stream.concat(base.modFiles().stream().map(ModLauncher.ModFile::root),
                Stream.of(TransformingClassLoader.rootOf(ModLauncher.class.getClassLoader().getResource(self), self))).distinct().toList();
        Files.writeString(dir.resolve("server.properties"), "level-type=garsavex:legacy\nlevel-seed=1\n");
        ServerMain.run(ModLauncher.prepare(ModLauncher.class.getClassLoader(), roots, files), new String[] {"--gameDir", dir.toString()},
                new ByteArrayInputStream("garsavex capitals status\nstop\n".getBytes(UTF_8)), new PrintStream(out, true, UTF_8));
        // Without the level's generator the first structure starts throw "Capital planner has no native generator context".
        assertTrue(out.toString(UTF_8).contains("Scale 1:543; worldwide entries 22;"), out.toString(UTF_8));
    }

    @Test
    void unknownEarthPresetIsRefused() {
        // ServerMain throws for the unknown level type after printing its reason.
        assertThrows(IllegalStateException.class, () -> run("garsavex:nowhere", null, "stop\n"));
        assertTrue(out.toString(UTF_8).contains("unknown or invalid server.properties level-type='garsavex:nowhere'"));
    }

    @Test
    void worldFileChangesTheNewWorldAndABadKeyStopsTheStart() throws Exception {
        // The plain garsavex:earth type reports the 1:326 scale; the second run in the same test
        // rewrites the world file with an unknown key and must fail.
        String log = run("garsavex:earth", "{\"capital_villages\":true}", "garsavex capitals nearest\nstop\n");
        assertTrue(log.contains("Scale 1:326; worldwide entries 22;"), log);
        assertThrows(IllegalStateException.class, () -> run("garsavex:earth", "{\"capital_villages\":true,\"bogus\":1}", "stop\n"));
        assertTrue(out.toString(UTF_8).contains("Unknown creation setting: bogus"));
    }
}
