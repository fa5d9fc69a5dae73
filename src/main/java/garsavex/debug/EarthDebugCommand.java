/*
 * Registers a "garsavex" command tree that converts between block positions and latitude/longitude
 * using the geographic data of the caller's dimension. Each handler resolves that data through
 * data() first, so any use outside a dimension generated by EarthBiomeSource ends as a failure
 * message and a result of 0, while success returns 1. The locate and tp branches share one
 * argument chain and one handler, which a boolean switches between printing the block position and
 * starting a teleport through GeographicTeleport. findSafePosition separately searches near a
 * column for a dry, solid spot with two free blocks above it.
 */
package garsavex.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.wildlife.WildlifeCommands;
import garsavex.worldgen.EarthBiomeSource;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Debugging command tree for coordinate output, geographic teleportation, capitals,
 * and wildlife lookups.
 */
public final class EarthDebugCommand {
    private EarthDebugCommand() {
    }

    /**
     * Brigadier enforces the latitude range [-90, 90] and the longitude range [-180, 180] while
     * parsing, so out-of-range input is rejected before locate runs; only the tp branch also
     * requires permission level 2.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(net.minecraft.commands.Commands.literal("garsavex")
                .then(CapitalDebugCommand.command())
                .then(WildlifeCommands.command())
                .then(net.minecraft.commands.Commands.literal("coords")
                        .executes(ctx -> coords(ctx.getSource())))
                .then(net.minecraft.commands.Commands.literal("locate")
                        .then(net.minecraft.commands.Commands.argument(
                                        "latitude",
                                        DoubleArgumentType.doubleArg(-90.0, 90.0))
                                .then(net.minecraft.commands.Commands.argument(
                                                "longitude",
                                                DoubleArgumentType.doubleArg(-180.0, 180.0))
                                        .executes(ctx -> locate(
                                                ctx.getSource(),
                                                DoubleArgumentType.getDouble(ctx, "latitude"),
                                                DoubleArgumentType.getDouble(ctx, "longitude"),
                                                false)))))
                .then(net.minecraft.commands.Commands.literal("tp")
                        .requires(source -> source.hasPermission(2))
                        .then(net.minecraft.commands.Commands.argument(
                                        "latitude",
                                        DoubleArgumentType.doubleArg(-90.0, 90.0))
                                .then(net.minecraft.commands.Commands.argument(
                                                "longitude",
                                                DoubleArgumentType.doubleArg(-180.0, 180.0))
                                        .executes(ctx -> locate(
                                                ctx.getSource(),
                                                DoubleArgumentType.getDouble(ctx, "latitude"),
                                                DoubleArgumentType.getDouble(ctx, "longitude"),
                                                true))))));
    }

    /**
     * Throws IllegalArgumentException outside an GarsaVex dimension; the command handlers catch it
     * and report the message as a failure.
     */
    private static EarthGeoData data(CommandSourceStack source) {
        // The pattern match both tests and binds the generator's biome source, and the data comes
        // from that source's own config.
        if (source.getLevel().getChunkSource().getGenerator().getBiomeSource()
                instanceof EarthBiomeSource biomes) {
            return EarthGeoData.require(biomes.config());
        }
        throw new IllegalArgumentException("Use this command in an GarsaVex dimension");
    }

    private static int coords(CommandSourceStack source) {
        try {
            EarthGeoData data = data(source);
            net.minecraft.world.phys.Vec3 position =
                    source.getPosition();
            // Math.floor rather than a plain cast keeps negative positions in the right block: x =
            // -0.3 gives -1, where (int) would give 0.
            int x = (int) Math.floor(position.x);
            int z = (int) Math.floor(position.z);
            // The latitude and longitude reported are those of the centre of the block the source
            // stands in, not of the exact position.
            garsavex.geo.GeoCoordinate geo = data.mapper().blockCenterToGeo(x, z);
            // Coast distance is sampled at the block centre (x + 0.5, z + 0.5); columns the
            // dataset does not contain show only the fallback note.
            String relation = data.contains(x, z)
                    ? (data.isLand(x, z) ? "land" : "ocean")
                    + String.format(
                            Locale.ROOT,
                            "; coast %.2f blocks",
                            data.getSignedCoastDistance(x + 0.5, z + 0.5))
                    : "outside dataset; vanilla fallback";
            // If the biome holder has no registry key, the text "unknown" is printed.
            String biome = source.getLevel().getBiome(BlockPos.containing(position))
                    .unwrapKey().map(key -> key.location().toString()).orElse("unknown");
            source.sendSuccess(() -> Component.literal(String.format(
                    Locale.ROOT,
                    "X %d / Z %d; lat %.6f / lon %.6f; %s; biome %s",
                    x,
                    z,
                    geo.latitude(),
                    geo.longitude(),
                    relation,
                    biome)), false);
            // This cast cannot fail here, because data() would already have thrown for any other
            // biome source.
            garsavex.config.GarsaVexConfig config =
                    ((EarthBiomeSource) source.getLevel().getChunkSource().getGenerator().getBiomeSource()).config();
            // The climate line appears only when the biome version is at least 7 and coverage at
            // the block centre is exactly 1.0, so partly covered edge blocks get no climate
            // output.
            if (config.biomeVersion() >= 7 && data.coverage(x + 0.5, z + 0.5) == 1.0D) {
                garsavex.geo.GeographicMonthlyClimate.Fields climate =
                        garsavex.worldgen.EarthGeographicClimate.fields(geo.latitude(), geo.longitude(), config);
                // Forest and snow/ice are fractions scaled to percent, so a forest value of 0.42
                // prints as "42%".
                source.sendSuccess(() -> Component.literal(String.format(
                        Locale.ROOT,
                        "Climate month %d; geographic %.1f C; annual rain %.0f mm; forest %.0f%%; persistent snow/ice cover %.0f%%",
                        config.climate().referenceMonth(),
                        climate.temperature(),
                        climate.annualPrecipitation(),
                        climate.forest() * 100.0D,
                        climate.snowIce() * 100.0D)), false);
            }
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int locate(
            CommandSourceStack source,
            double latitude,
            double longitude,
            boolean teleport) {
        try {
            EarthGeoData data = data(source);
            // The mapped coordinate carries both integer block indices and the fractional x/z, and
            // both are printed below.
            BlockCoordinate block = data.mapper().geoToBlock(latitude, longitude);
            // The coverage check runs before the teleport switch, so plain locate is refused for
            // the same coordinates that tp would refuse.
            GeographicTeleport.checkCoverage(
                    source.getLevel(), data, block.blockX(), block.blockZ());
            if (!teleport) {
                source.sendSuccess(() -> Component.literal(String.format(
                        Locale.ROOT,
                        "X %d / Z %d (fractional %.3f / %.3f)",
                        block.blockX(),
                        block.blockZ(),
                        block.x(),
                        block.z())), false);
                return 1;
            }
            // With teleport set, the result returned is whatever GeographicTeleport.start returns,
            // not a fixed 1.
            return GeographicTeleport.start(source, data, latitude, longitude);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Searches outward in square rings for a dry land destination with a solid floor
     * and two free blocks above it.
     */
    public static BlockPos findSafePosition(
            ServerLevel world, EarthGeoData data, int x, int z) {
        // The radius is capped at 32, so at most a 65 by 65 square, 4225 columns, is examined
        // before giving up.
        for (int radius = 0; radius <= 32; radius++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Only the cells on the ring's edge are kept: radius 0 is the centre alone and
                    // radius 1 gives 8 cells. Within a ring, smaller dz is tried first, then
                    // smaller dx.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int bx = x + dx;
                    int bz = z + dz;
                    // Dataset membership and land are checked before any chunk is fetched, so
                    // water or uncovered columns never cost a chunk load.
                    if (!data.contains(bx, bz) || !data.isLand(bx, bz)) {
                        continue;
                    }
                    // floorDiv and & 15 handle negative coordinates: bx = -1 gives chunk -1 and
                    // local x 15.
                    LevelChunk chunk = world.getChunk(Math.floorDiv(bx, 16), Math.floorDiv(bz, 16));
                    // The heightmap ignores leaves, so the top of a tree's canopy is not used as
                    // the surface; adding 1 gives the first block above the surface block.
                    BlockPos pos = new BlockPos(
                            bx,
                            chunk.getHeight(
                                    net.minecraft.world.level.levelgen.Heightmap.Types
                                            .MOTION_BLOCKING_NO_LEAVES,
                                    bx & 15,
                                    bz & 15) + 1,
                            bz);
                    // The conditions require a position inside the world border with room below
                    // the build limit, a fluid-free floor that is a redstone conductor and is not
                    // magma or cactus, and feet and head cells with no collision shape and no
                    // fluid.
                    if (world.getWorldBorder().isWithinBounds(pos)
                            && pos.getY() < world.getMaxBuildHeight() - 2
                            && world.getFluidState(pos.below()).isEmpty()
                            && world.getBlockState(pos.below())
                                    .isRedstoneConductor(world, pos.below())
                            && world.getBlockState(pos)
                                    .getCollisionShape(world, pos).isEmpty()
                            && world.getBlockState(pos.above())
                                    .getCollisionShape(world, pos.above()).isEmpty()
                            && world.getFluidState(pos).isEmpty()
                            && world.getFluidState(pos.above()).isEmpty()
                            && !world.getBlockState(pos.below()).is(
                                    net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                            && !world.getBlockState(pos.below()).is(
                                    net.minecraft.world.level.block.Blocks.CACTUS)) {
                        return pos;
                    }
                }
            }
        }
        // Null means no acceptable spot was found within radius 32, and the caller must handle it.
        return null;
    }

}
