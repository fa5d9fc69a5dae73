/*
 * Builds an operator-only "capitals" command whose list, nearest and status modes report the
 * village site selector's capital plan. The plan is computed off the server thread with
 * CompletableFuture. Results are passed back through the server's execute so that chunks are read
 * and messages are sent on the server thread. Only chunks already in memory are inspected, so the
 * report never generates terrain. Planned sites with a valid geographic village start are reported
 * at that start's centre. Every mode ends with a summary of counts per status.
 */
package garsavex.debug;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.structures.GeographicVillageStructure;
import garsavex.worldgen.structures.VillagePlacementDiagnostics;
import garsavex.worldgen.structures.VillageSiteSelector;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

public final class CapitalDebugCommand {
    private CapitalDebugCommand() {}

    /**
     * Requires permission level 2. Each subcommand calls report with its own mode string.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("capitals").requires(s -> s.hasPermission(2))
                .then(Commands.literal("list").executes(c -> report(c.getSource(), "list")))
                .then(Commands.literal("nearest").executes(c -> report(c.getSource(), "nearest")))
                .then(Commands.literal("status").executes(c -> report(c.getSource(), "status")));
    }

    private static int report(CommandSourceStack source, String mode) {
        ServerLevel world = source.getLevel();
        // Fails, with result 0, unless the generator uses an EarthBiomeSource and at least one
        // capital is enabled.
        if (!(world.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource earth)
                || !earth.config().villages().anyCapitalEnabled()) {
            source.sendFailure(Component.literal(
                    "Capital villages are disabled in this saved profile. Use a fresh release-scale preset."));
            return 0;
        }
        if (!earth.config().villages().newCapitalStartsEnabled()) {
            source.sendFailure(Component.literal(
                    "This world used custom construction. Existing settlements remain and new geographic capital starts are disabled."));
            return 0;
        }
        // The noise and the caller's position are captured before the async step and read later in
        // the callbacks.
        RandomState noise = world.getChunkSource().randomState();
        Vec3 position = source.getPosition();
        source.sendSuccess(() -> Component.literal(
                        "Reading the deterministic capital plan; no chunks will be generated."),
                false);
        // supplyAsync without an executor runs on the common fork-join pool. The context uses
        // chunk (0,0) and a biome filter that accepts every biome, and it is used only to prepare
        // the selector before planning.
        CompletableFuture.supplyAsync(() -> {
            VillageSiteSelector.prepare(new Structure.GenerationContext(world.registryAccess(),
                    world.getChunkSource().getGenerator(), earth, noise, world.getStructureManager(),
                    world.getSeed(), new ChunkPos(0, 0), world, biome -> true));
            return VillageSiteSelector.plan(earth, noise);
        }).whenComplete((plan, error) -> world.getServer().execute(() -> {
            // On failure only the error message is sent, and no counts are reported.
            if (error != null) {
                source.sendFailure(Component.literal("Capital diagnostics failed: " + error.getMessage()));
                return;
            }
            EarthGeoData data = EarthGeoData.require(earth.config());
            List<VillageSiteSelector.Site> sites = plan.sites();
            // Sorts by horizontal block distance from the caller to each capital's mapped position
            // and keeps one site. An empty plan leaves the list empty.
            if (mode.equals("nearest")) {
                sites = sites.stream().sorted(Comparator.comparingDouble(s -> {
                    BlockCoordinate p = data.mapper().geoToBlock(s.capital().latitude(), s.capital().longitude());
                    return Math.hypot(p.x() - position.x, p.z() - position.z);
                })).limit(1).toList();
            }
            // A TreeMap, so the summary prints its counts sorted by key.
            TreeMap<String, Integer> counts = new TreeMap<>();
            for (VillageSiteSelector.Site site : sites) {
                String status = site.reason();
                String location = site.planned() ? site.chunk().getMinBlockX() + ","
                        + site.chunk().getMinBlockZ() : "none";
                double distance = site.distanceKm();
                String distanceKind = "planned origin";
                if (site.planned()) {
                    // getChunkNow returns null for chunks that are not loaded, so a start saved in
                    // an unloaded chunk is reported as not committed.
                    LevelChunk chunk = world.getChunkSource().getChunkNow(site.chunk().x, site.chunk().z);
                    Optional<StructureStart> start = chunk == null ? Optional.empty(): chunk.getAllStarts().values().stream()
                                    .filter(s -> s.getStructure() instanceof
                                            GeographicVillageStructure && s.isValid()).findFirst();
                    boolean committed = start.isPresent();
                    if (committed) {
                        // Uses the integer midpoint of the first piece's box. For example, minX
                        // 100 and maxX 131 give 115. The distance is then recomputed from the
                        // capital to that point.
                        BoundingBox box = start.get().getPieces().getFirst().getBoundingBox();
                        int x = (box.minX() + box.maxX()) / 2;
                        int z = (box.minZ() + box.maxZ()) / 2;
                        GeoCoordinate geo = data.mapper().blockToGeo(x, z);
                        location = x + "," + z;
                        distance = VillageSiteSelector.distanceKm(site.capital().latitude(),
                                site.capital().longitude(), geo.latitude(), geo.longitude());
                        distanceKind = "native town centre";
                    }
                    // A planned site without a start takes its status from the placement
                    // diagnostics for that capital.
                    status = committed
                            ? "committed_native_start (FULL start chunk; surrounding footprint may still be pending)"
                            : VillagePlacementDiagnostics.observation(
                                    noise, site.capital().id());
                }
                // Any status starting with "rejected" is counted under one key. Other planned
                // sites are counted by their full status, and unplanned ones by the text of their
                // reason before the first colon. For example, a reason "a:b" counts as "skipped:
                // a".
                counts.merge(status.startsWith("rejected") ? "rejected" : site.planned()
                        ? status : "skipped: " + site.reason().split(":")[0], 1, Integer::sum);
                // Status mode prints only the summary line.
                if (!mode.equals("status")) {
                    BlockCoordinate p = data.mapper().geoToBlock(site.capital().latitude(), site.capital().longitude());
                    // Copies into effectively final locals so the message lambda can capture them.
                    String finalStatus = status;
                    String finalLocation = location;
                    String finalKind = distanceKind;
                    double finalDistance = distance;
                    source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                            "%s, %s; %.5f/%.5f → X%d Z%d; site %s; %s distance %.2f km; %s; %s",
                            site.capital().capital(), site.capital().country(),
                            site.capital().latitude(), site.capital().longitude(), p.blockX(),
                            p.blockZ(), finalLocation, finalKind, finalDistance,
                            site.style(), finalStatus)), false);
                }
            }
            // The total is taken from the whole plan, so nearest mode still reports the worldwide
            // entry count. The scale is truncated to an int.
            source.sendSuccess(() -> Component.literal("Scale 1:" + (int) earth.config().scale()
                    + "; worldwide entries " + plan.sites().size() + "; plan "
                    + String.format(Locale.ROOT, "%.2f", plan.seconds()) + " s; "
                    + counts + ". Saved starts in unloaded chunks are not inferred as generated."),
                    false);
        }));
        // Returns success at once. The report arrives later from the async callback.
        return 1;
    }
}
