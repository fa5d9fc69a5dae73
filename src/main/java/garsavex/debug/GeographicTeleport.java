/*
 * Turns a latitude/longitude into block coordinates and finds a safe landing near it, then
 * teleports the command's player there. It checks the target against the data coverage, the world
 * border and any geographic bounds. It then loads the 5x5 chunks around the target one at a time
 * on the server thread, nearest first, each under a temporary region ticket, and scans each chunk
 * for a dry or open-water landing. start tracks the resulting future per player in PENDING and
 * acts only once it completes. At that point it re-validates against the current border and
 * terrain, may spawn a boat, teleports, and rolls back if the actual arrival fails the same
 * checks.
 */
package garsavex.debug;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import garsavex.config.SurvivalPolicies;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.mixin.ServerChunkManagerFutureInvoker;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.boundary.EarthBoundaries;
import garsavex.worldgen.boundary.EarthCylinderLayout;
import garsavex.worldgen.boundary.GeographicBounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Safely loads and verifies an exact latitude/longitude teleport destination.
 */
public final class GeographicTeleport {
    /**
     * Only static helpers; never instantiated.
     */
    private GeographicTeleport() {}

    /** Concrete feet position plus whether a boat is spawned there on water. */
    public record Destination(BlockPos feet, boolean boat) {
    }

    /**
     * Tickets are keyed by a UUID that each prepare call generates fresh, so concurrent requests
     * never share or remove each other's tickets; loadNext always adds and removes them at level
     * 2.
     */
    private static final TicketType<UUID> TICKET = TicketType.create(
        "garsavex_geographic_teleport", Comparator.naturalOrder());
    /** One pending request can exist for each player. */
    private static final Map<UUID, CompletableFuture<Destination>> PENDING = new ConcurrentHashMap<>();

    /** @return true while an asynchronous chunk-generation request is pending. */
    public static boolean pending(UUID player) {
        // Only start registers futures, so a bare prepare call is not reported here.
        return PENDING.containsKey(player);
    }

    /**
     * Returns the geographic border attachment, or throws if a bounded Earth
     * overworld has none.
     */
    public static GeographicBounds geographicBounds(ServerLevel world) {
        // A null result means no geographic bounds apply; callers then skip every bounds and
        // footprint check.
        GeographicBounds bounds = EarthBoundaries.bounds(world);
        // All three conditions must hold to throw; any other world without an attachment is
        // treated as unbounded and gets null.
        if (bounds == null && world.dimension() == Level.OVERWORLD
            && world.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource source
            && SurvivalPolicies.bounded(source.config().survivalVersion())) {
            throw new IllegalStateException(
                "This bounded Earth world has no geographic border attachment; teleport cancelled.");
        }
        return bounds;
    }

    /** Fail-closed containment for the ordinary player/vehicle body footprint. */
    public static boolean fitsGeographicFootprint(ServerLevel world, EarthGeoData data, AABB body) {
        // With no geographic bounds this returns true without consulting the world border either.
        GeographicBounds geographic = geographicBounds(world);
        if (geographic == null) return true;
        if (!geographic.containsBox(body)) return false;
        WorldBorder border = world.getWorldBorder();
        if (body.minX < border.getMinX() || body.maxX > border.getMaxX()
            || body.minZ < border.getMinZ() || body.maxZ > border.getMaxZ()) return false;
        // The max edges are exclusive, so the corner samples are nudged just inside; for maxX
        // exactly 11.0 the sample stays in block 10 instead of block 11.
        double right = Math.nextDown(body.maxX);
        double bottom = Math.nextDown(body.maxZ);
        // Each of the four corners must report full coverage of exactly 1.0; any partial coverage
        // rejects the box.
        return data.coverage(body.minX, body.minZ) == 1.0
            && data.coverage(right, body.minZ) == 1.0
            && data.coverage(body.minX, bottom) == 1.0
            && data.coverage(right, bottom) == 1.0;
    }

    /**
     * The standard spawn box of a player or boat, centered on the block at feet height,
     * independent of any live entity's actual box.
     */
    private static AABB ordinaryBody(BlockPos feet, boolean boat) {
        return (boat ? EntityType.BOAT : EntityType.PLAYER).getSpawnAABB(
            feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
    }

    /** Checks a destination without starting terrain generation. */
    public static void checkCoverage(ServerLevel world, EarthGeoData data, int x, int z) {
        // Y is sea level only so a BlockPos exists for the border test, which is horizontal.
        BlockPos pos = new BlockPos(x, world.getSeaLevel(), z);
        // Coverage is sampled at the block center; anything below 1 counts as unsupported.
        if (!data.contains(x, z) || data.coverage(x + 0.5, z + 0.5) < 1) {
            throw new IllegalArgumentException(
                "Destination is outside this saved world's supported geographic coverage.");
        }
        if (!world.getWorldBorder().isWithinBounds(pos)) {
            throw new IllegalArgumentException("Destination is outside this world's border.");
        }
        // May throw IllegalStateException for a bounded Earth overworld without an attachment,
        // which callers must handle alongside the IllegalArgumentExceptions.
        GeographicBounds geographic = geographicBounds(world);
        if (geographic != null && !geographic.containsPoint(x + 0.5, z + 0.5)) {
            throw new IllegalArgumentException(
                "Destination is outside this Earth's geographic boundary.");
        }
    }

    /**
     * Loads the 5x5 chunks around the target one at a time, nearest first, and
     * completes with the first safe landing found.
     */
    public static CompletableFuture<Destination> prepare(
        ServerLevel world, EarthGeoData data, int x, int z) {
        // Fails synchronously before any chunk is requested or scheduled.
        checkCoverage(world, data, x, z);
        EarthCylinderLayout cylinder = data.cylinder();
        // The search center uses the canonical X, so equivalent X values on a cylinder layout
        // yield the same chunk grid.
        int centerX = data.canonicalX(x);
        ArrayList<ChunkPos> chunks = new ArrayList<>();
        // floorDiv keeps negative coordinates right: x = -1 falls in chunk -1, not chunk 0 as
        // plain division would give.
        for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) {
            int chunkX = Math.floorDiv(centerX, 16) + dx;
            if (cylinder != null) chunkX = cylinder.foldChunkX(chunkX);
            chunks.add(new ChunkPos(chunkX, Math.floorDiv(z, 16) + dz));
        }
        // Distances use deltaX, so a chunk across the cylinder seam is ranked by its normalized X
        // offset rather than the raw one.
        chunks.sort(Comparator.comparingDouble(
            chunk -> Math.hypot(deltaX(data, chunk.getMiddleBlockX(), centerX),
                chunk.getMiddleBlockZ() - z)));

        CompletableFuture<Destination> result = new CompletableFuture<>();
        // One 120-second budget covers all 25 chunk loads together, not each load separately.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        UUID ticket = UUID.randomUUID();
        // Starts the chain on the server thread; every later step returns there through
        // server.tell.
        world.getServer().execute(() ->
            loadNext(world, data, centerX, z, chunks, 0, deadline, ticket, result));
        return result;
    }

    /**
     * The raw difference goes through canonicalX, the same mapping applied to the target column,
     * before callers use it as an X offset.
     */
    private static int deltaX(EarthGeoData data, int x, int origin) {
        return data.canonicalX(x - origin);
    }

    /**
     * Handles one chunk per call: adds a ticket and requests the chunk at FULL status. It then
     * waits off-thread, inspects the chunk back on the server thread and releases the ticket. It
     * calls itself with index + 1 only when that chunk held no landing.
     */
    private static void loadNext(ServerLevel world, EarthGeoData data, int x, int z,
                                 List<ChunkPos> chunks, int index, long deadline, UUID ticket,
                                 CompletableFuture<Destination> result) {
        // Stops once the result is already complete, for example if a caller cancelled or
        // completed the returned future.
        if (result.isDone()) return;
        // All 25 chunks were inspected without finding a landing.
        if (index == chunks.size()) {
            result.completeExceptionally(new IllegalArgumentException(
                "No safe generated surface within 32 blocks; teleport cancelled."));
            return;
        }
        if (System.nanoTime() > deadline) {
            result.completeExceptionally(new IllegalStateException(
                "Destination chunk generation exceeded 120 seconds; teleport cancelled."));
            return;
        }

        ChunkPos chunk = chunks.get(index);
        ServerChunkCache manager = world.getChunkSource();
        // Keeps the chunk loaded while it generates; every path below removes this ticket again.
        manager.addRegionTicket(TICKET, chunk, 2, ticket);
        CompletableFuture<ChunkResult<ChunkAccess>> request;
        try {
            // The invoker interface is applied to the chunk cache at runtime, so the cast goes
            // through Object to satisfy the compiler.
            request = ((ServerChunkManagerFutureInvoker) (Object) manager)
                .garsavex$requestChunk(chunk.x, chunk.z, ChunkStatus.FULL, true);
        } catch (RuntimeException failure) {
            // A synchronous failure must release the ticket here, since the finally block below is
            // never reached.
            manager.removeRegionTicket(TICKET, chunk, 2, ticket);
            result.completeExceptionally(failure);
            return;
        }
        MinecraftServer server = world.getServer();
        // orTimeout is applied to a copy so the timeout completes only this dependent future, not
        // the chunk cache's own request. The remaining budget is clamped to at least 1 ns, so a
        // just-expired deadline still times out almost at once. whenComplete may run on any
        // thread, so the handling is queued back to the server thread.
        request
            .copy()
            .orTimeout(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)
            .whenComplete((loaded, error) -> server.tell(new TickTask(server.getTickCount(), () -> {
                // Set only when the chunk was usable but held no landing; the recursion waits
                // until after finally, so this chunk's ticket is gone before the next one is
                // added.
                boolean next = false;
                try {
                    if (error != null) {
                        result.completeExceptionally(error);
                        return;
                    }
                    // Re-check after the chunk load, since the border may
                    // have changed while it ran.
                    checkCoverage(world, data, x, z);
                    // An absent chunk result becomes null and fails the pattern match, as does a
                    // chunk that is not a full LevelChunk.
                    if (!(loaded.orElse(null) instanceof LevelChunk full)) {
                        result.completeExceptionally(new IllegalStateException(
                            "Native destination chunk unavailable"));
                        return;
                    }
                    Destination destination = inspectLoaded(world, data, x, z, full);
                    if (destination != null) result.complete(destination);
                    else next = true;
                } catch (RuntimeException e) {
                    result.completeExceptionally(e);
                } finally {
                    manager.removeRegionTicket(TICKET, chunk, 2, ticket);
                }
                // Continues with the next-nearest chunk under the same deadline and ticket UUID.
                if (next) loadNext(world, data, x, z, chunks, index + 1, deadline, ticket, result);
            })));
    }

    /**
     * Searches a loaded chunk for the landing nearest the target within 32
     * blocks, either on dry ground or on open water with a boat.
     */
    private static Destination inspectLoaded(ServerLevel world, EarthGeoData data, int x, int z,
                                             LevelChunk loaded) {
        // Computed once per chunk; in unbounded worlds the coverage and footprint checks below are
        // skipped.
        boolean bounded = geographicBounds(world) != null;
        ChunkPos chunk = loaded.getPos();
        ArrayList<BlockPos> candidates = new ArrayList<>();
        // Keeps the chunk's columns within a 65x65 square around the target, measured with the
        // normalized X offset: with a target x of 100, column 133 (offset 33) is dropped.
        for (int bz = chunk.getMinBlockZ(); bz <= chunk.getMaxBlockZ(); bz++) {
            for (int bx = chunk.getMinBlockX(); bx <= chunk.getMaxBlockX(); bx++) {
                if (Math.max(Math.abs(deltaX(data, bx, x)), Math.abs(bz - z)) <= 32) {
                    candidates.add(new BlockPos(bx, 0, bz));
                }
            }
        }
        // Euclidean order, so the first column that passes all checks is the nearest landing
        // within this chunk.
        candidates.sort(Comparator.comparingDouble(
            pos -> Math.hypot(deltaX(data, pos.getX(), x), pos.getZ() - z)));

        for (BlockPos p : candidates) {
            int bx = p.getX();
            int bz = p.getZ();
            // Coverage is required to be exactly 1.0 only in bounded worlds; otherwise
            // data.contains and the border decide.
            if (!data.contains(bx, bz) || !world.getWorldBorder().isWithinBounds(p)
                || bounded && data.coverage(bx + 0.5, bz + 0.5) != 1.0) continue;
            BlockPos feet = new BlockPos(
                bx,
                loaded.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15) + 1,
                bz);
            // Needs room below the feet and two clear blocks for the body, with no fluid and no
            // collision shape in either.
            if (feet.getY() < world.getMinBuildHeight() + 2 || feet.getY() > world.getMaxBuildHeight() - 3
                || !empty(world, feet) || !empty(world, feet.above())) continue;

            // Solid, harmless dry ground at or above sea level.
            BlockPos floor = feet.below();
            BlockState block = world.getBlockState(floor);
            // A dry landing needs a fluid-free floor that passes isRedstoneConductor and has none
            // of the listed hazard blocks. The feet must be at or above sea level, and in bounded
            // worlds the player's spawn box must fit the footprint.
            if (world.getFluidState(floor).isEmpty()
                && block.isRedstoneConductor(world, floor)
                && feet.getY() >= world.getSeaLevel()
                && !block.is(Blocks.MAGMA_BLOCK) && !block.is(Blocks.CACTUS)
                && !block.is(Blocks.CAMPFIRE) && !block.is(Blocks.SOUL_CAMPFIRE)
                && (!bounded || fitsGeographicFootprint(world, data, ordinaryBody(feet, false)))) {
                return new Destination(feet, false);
            }

            // Otherwise open water at least two blocks deep, away from the chunk
            // edge and with a clear 3x3 area for the boat.
            boolean freshwaterProfile = world.getChunkSource().getGenerator().getBiomeSource()
                    instanceof EarthBiomeSource source && source.config().biomeVersion() >= 11;
            // The floor and the block under it must both be water, giving two blocks of depth.
            // Local X and Z must lie in 1..14 so the 3x3 check below stays inside this loaded
            // chunk.
            if (((!freshwaterProfile && data.isLand(bx, bz)) || !world.getFluidState(floor).is(Fluids.WATER)
                || !world.getFluidState(floor.below()).is(Fluids.WATER)
                || (bx & 15) < 1 || (bx & 15) > 14 || (bz & 15) < 1 || (bz & 15) > 14)) continue;
            // Each of the nine columns around the feet needs border containment, two clear blocks
            // and water directly beneath.
            boolean clear = true;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    BlockPos q = feet.offset(dx, 0, dz);
                    clear &= world.getWorldBorder().isWithinBounds(q)
                        && empty(world, q) && empty(world, q.above())
                        && world.getFluidState(q.below()).is(Fluids.WATER);
                    // In bounded worlds every one of the nine cells must also be fully covered.
                    if (bounded) clear &= data.coverage(q.getX() + 0.5, q.getZ() + 0.5) == 1.0;
                }
            }
            if (clear && (!bounded || fitsGeographicFootprint(world, data, ordinaryBody(feet, true)))) {
                return new Destination(feet, true);
            }
        }
        // Null tells loadNext to try the next chunk.
        return null;
    }

    /**
     * Powder snow is rejected by this separate check, on top of the collision-shape test.
     */
    private static boolean empty(ServerLevel world, BlockPos pos) {
        return world.getFluidState(pos).isEmpty()
            && world.getBlockState(pos).getCollisionShape(world, pos).isEmpty()
            && !world.getBlockState(pos).is(Blocks.POWDER_SNOW);
    }

    /** Starts an asynchronous teleport and reports the verified destination. */
    public static int start(
        CommandSourceStack source, EarthGeoData data, double lat, double lon)
        throws CommandSyntaxException {

        // Throws CommandSyntaxException when the command source is not a player.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel world = source.getLevel();
        BlockCoordinate p = data.mapper().geoToBlock(lat, lon);
        // Runs before the pending check, so an invalid destination is reported even while another
        // request is loading.
        checkCoverage(world, data, p.blockX(), p.blockZ());
        if (PENDING.containsKey(player.getUUID())) {
            throw new IllegalArgumentException(
                "A geographic teleport is already loading for this player.");
        }
        CompletableFuture<Destination> future = prepare(world, data, p.blockX(), p.blockZ());
        PENDING.put(player.getUUID(), future);
        source.sendSuccess(() -> Component.literal(
            "Loading geographic destination at 1:" + (int) data.mapper().scale() + "…"), false);

        // Completion handling runs on the server thread, where entity and world changes belong.
        future.whenComplete((destination, error) -> world.getServer().execute(() -> {
            // The two-argument remove clears the entry only if it still maps to this future.
            PENDING.remove(player.getUUID(), future);
            if (error != null) {
                source.sendFailure(Component.literal(
                    "Geographic teleport cancelled: " + rootMessage(error)));
                return;
            }
            // The player may have disconnected or changed dimension during the load.
            if (player.isRemoved() || player.serverLevel() != world) {
                source.sendFailure(Component.literal(
                    "Geographic teleport cancelled because the player changed worlds or disconnected."));
                return;
            }
            BlockPos feet = destination.feet();
            Boat boat = null;
            boolean boundedArrival;
            try {
                // Border and terrain may have changed during loading, so bounded worlds validate
                // again against the current state.
                boundedArrival = geographicBounds(world) != null;
                if (boundedArrival) {
                    checkCoverage(world, data, feet.getX(), feet.getZ());
                    // Moves the player's real bounding box by the offset from the current position
                    // to the target, so the player's own current size is tested.
                    AABB body = player.getBoundingBox().move(new Vec3(
                        feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5)
                        .subtract(player.position()));
                    // Both the actual box and the standard spawn box must fit, and feet and head
                    // must still be clear.
                    if (!fitsGeographicFootprint(world, data, body)
                        || !fitsGeographicFootprint(
                            world, data, ordinaryBody(feet, destination.boat()))
                        || !empty(world, feet) || !empty(world, feet.above())) {
                        source.sendFailure(Component.literal(
                            "Geographic teleport cancelled because its generated arrival no longer fits the current border or terrain."));
                        return;
                    }
                }
            } catch (IllegalArgumentException | IllegalStateException invalid) {
                source.sendFailure(Component.literal(
                    "Geographic teleport cancelled: " + invalid.getMessage()));
                return;
            }
            // The boat is checked against the border before it is added, so a rejected boat never
            // enters the world.
            if (destination.boat()) {
                boat = new Boat(world, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                boat.setVariant(Boat.Type.OAK);
                if (!fitsGeographicFootprint(world, data, boat.getBoundingBox())) {
                    boat.discard();
                    source.sendFailure(Component.literal(
                        "The viewing boat no longer fits inside the current geographic border."));
                    return;
                }
                // A false result means the boat was not spawned, so there is nothing to discard.
                if (!world.addFreshEntity(boat)) {
                    source.sendFailure(Component.literal(
                        "Unable to spawn the viewing boat; teleport cancelled."));
                    return;
                }
            }

            // Position and rotation are saved before any change, for the rollback paths.
            Vec3 previous = player.position();
            float yaw = player.getYRot();
            float pitch = player.getXRot();
            // Leaving any current vehicle and clearing motion and fall distance keeps earlier
            // movement from carrying over to the arrival.
            player.stopRiding();
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
            // An empty relative set makes all coordinates absolute; the current rotation is kept.
            boolean moved = player.teleportTo(
                world, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot());
            // Bounded worlds use the verified rollback; unbounded worlds only discard the boat,
            // since the player never moved.
            if (!moved) {
                if (boundedArrival) {
                    rollbackArrival(source, player, world, data, boat, previous, yaw, pitch,
                        "Native player teleport failed.");
                } else {
                    if (boat != null) boat.discard();
                    source.sendFailure(Component.literal("Native player teleport failed."));
                }
                return;
            }
            // Boarding is forced; a refusal undoes the boat and the move.
            if (boat != null && !player.startRiding(boat, true)) {
                if (boundedArrival) {
                    rollbackArrival(source, player, world, data, boat, previous, yaw, pitch,
                        "Unable to board the viewing boat.");
                } else {
                    boat.discard();
                    player.teleportTo(world, previous.x, previous.y, previous.z, Set.of(), yaw, pitch);
                    source.sendFailure(Component.literal(
                        "Unable to board the viewing boat; restored the previous position."));
                }
                return;
            }
            if (boundedArrival) {
                String invalidArrival = null;
                try {
                    // Snaps the player onto the seat, so the checks below see the final rider
                    // position.
                    if (boat != null) boat.positionRider(player);
                    if (!actualArrivalFits(world, data, player, boat)) {
                        invalidArrival = "The actual generated arrival no longer fits the current geographic border or block clearance.";
                    }
                } catch (RuntimeException invalid) {
                    invalidArrival = "Geographic arrival validation failed: " + rootMessage(invalid);
                }
                if (invalidArrival != null) {
                    rollbackArrival(source, player, world, data, boat, previous, yaw, pitch,
                        invalidArrival);
                    return;
                }
            }
            // Locale.ROOT fixes the decimal separator as a period whatever the server locale;
            // coordinates show six decimals.
            source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Arrived at %.6f, %.6f; X %d Y %d Z %d%s",
                lat, lon, feet.getX(), feet.getY(), feet.getZ(),
                destination.boat() ? " — vanilla boat for safe water viewing" : "")), false);
        }));
        // Returns at once; the outcome arrives later as chat feedback.
        return 1;
    }

    /**
     * The player must still be in this world and ride exactly the given boat, so a null boat means
     * riding nothing. The player's box must fit the footprint and touch no blocks, and a given
     * boat must pass the same tests.
     */
    private static boolean actualArrivalFits(
        ServerLevel world, EarthGeoData data, ServerPlayer player, Boat boat) {
        if (player.isRemoved() || player.serverLevel() != world
            || player.getVehicle() != boat
            || !fitsGeographicFootprint(world, data, player.getBoundingBox())
            || world.getBlockCollisions(player, player.getBoundingBox()).iterator().hasNext()) return false;
        return boat == null || (!boat.isRemoved() && boat.level() == world
            && fitsGeographicFootprint(world, data, boat.getBoundingBox())
            && !world.getBlockCollisions(boat, boat.getBoundingBox()).iterator().hasNext());
    }

    /**
     * Each step has its own try, so a failed dismount or boat cleanup still lets the teleport back
     * run; every failure is collected for the message.
     */
    private static void rollbackArrival(CommandSourceStack source, ServerPlayer player,
            ServerLevel world, EarthGeoData data, Boat boat, Vec3 previous, float yaw,
            float pitch, String reason) {
        ArrayList<String> errors = new ArrayList<>();
        try { player.stopRiding(); } catch (RuntimeException failure) {
            errors.add("dismount: " + rootMessage(failure));
        }
        try { if (boat != null) boat.discard(); } catch (RuntimeException failure) {
            errors.add("boat cleanup: " + rootMessage(failure));
        }
        boolean restored = false;
        try {
            // Counts as restored only when the teleport succeeds, the player ends within 1e-4
            // blocks of the saved spot (squared 1e-8), and the player passes the arrival checks
            // there without a vehicle.
            restored = player.teleportTo(world, previous.x, previous.y, previous.z, Set.of(), yaw, pitch)
                && player.position().distanceToSqr(previous) < 1.0E-8
                && actualArrivalFits(world, data, player, null);
        } catch (RuntimeException failure) {
            errors.add("rollback: " + rootMessage(failure));
        }
        // Any collected error reports a failed rollback even if the player was moved back.
        if (restored && errors.isEmpty()) {
            source.sendFailure(Component.literal(reason
                + " Restored the previous position; geographic teleport cancelled."));
        } else {
            source.sendFailure(Component.literal(reason
                + " Geographic teleport cancelled, but a safe rollback to the previous position failed."
                + (errors.isEmpty() ? "" : " " + String.join("; ", errors))));
        }
    }

    /**
     * Reports the innermost cause, falling back to its class's simple name when that cause has no
     * message.
     */
    private static String rootMessage(Throwable e) {
        while (e.getCause() != null) e = e.getCause();
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
