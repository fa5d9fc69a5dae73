// Stand-in for NeoForge's dedicated server run, inside the game class loader once the mixin configs are added.
package net.neoforged.fml.startup.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.startup.ModLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Constructs the mods, registers content, loads data, creates the levels, then runs the console. The
 * world is made anew at each start (nothing is saved). Besides commands, the console takes
 * {@code join <name> [vanilla]} (a client with the same mods, or without any, logs in, respawns and comes back
 * from the Nether; the payloads it is sent are printed), {@code as <name> <command>} (the command run by that
 * player) and a player's actions ({@link #act}).
 */
public final class ServerRun {
    private static final Set<String> ACTIONS = Set.of("move", "portal", "ride", "spawn");

    private ServerRun() {}

    public static void run(ModLauncher launcher, InputStream in, PrintStream out) {
        MinecraftServer server;
        Commands commands = new Commands();
        try {
            long start = System.nanoTime();
            server = startServer(loadMods(launcher), commands, out);
            out.printf(Locale.ROOT, "Done (%.3fs)! Type a command, join <name>, as <name> <command>, or stop%n",
                    (System.nanoTime() - start) / 1e9);
        } catch (RuntimeException e) {
            StringBuilder message = new StringBuilder("Failed to start the server: " + e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) message.append("\n  caused by: ").append(cause);
            out.println(message);
            throw e;
        }
        console(server, commands, in, out);
        stopServer(server);
    }

    /** Unloads the levels and posts ServerStoppedEvent. */
    public static void stopServer(MinecraftServer server) {
        // Only the events are posted: no level or player is saved and no server thread is stopped,
        // whereas the game's own shutdown saves every level and player before unloading them.
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Constructs the mods, registers their content and loads the worldgen data of the mod roots. */
    public static RegistryAccess.Frozen loadMods(ModLauncher launcher) {
        launcher.constructMods();
        registerContent(launcher);
        return WorldgenData.load(launcher.modFiles().stream().map(file -> ServerLaunch.rootPath(file.root())).toList());
    }

    /** RegisterEvent once per registry the game fills in code, then RegisterPayloadHandlersEvent. */
    private static void registerContent(ModLauncher launcher) {
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.ITEM, BuiltInRegistries.DENSITY_FUNCTION_TYPE, BuiltInRegistries.BIOME_SOURCE,
                BuiltInRegistries.MATERIAL_RULE, BuiltInRegistries.MATERIAL_CONDITION, BuiltInRegistries.CHUNK_GENERATOR,
                BuiltInRegistries.STRUCTURE_PLACEMENT, BuiltInRegistries.STRUCTURE_TYPE, BuiltInRegistries.STRUCTURE_PIECE)) {
            launcher.postModBusEvent(new RegisterEvent(registry.key(), registry));
        }
        launcher.postModBusEvent(new RegisterPayloadHandlersEvent());
    }

    /** Reads server.properties in the game folder and starts a dedicated server on the dimensions of its level-type. */
    private static MinecraftServer startServer(RegistryAccess.Frozen worldgen, Commands commands, PrintStream out) {
        DedicatedServerProperties properties = DedicatedServerProperties.fromFile(FMLPaths.GAMEDIR.get().resolve("server.properties"));
        out.println("Preparing level \"" + properties.levelName + "\"");
        WorldDimensions dimensions = properties.createDimensions(worldgen);
        return startServer(worldgen, dimensions.bake(new MappedRegistry<>(Registries.LEVEL_STEM)), registries -> new DedicatedServer(
                registries, new PrimaryLevelData(properties.levelName, properties.worldOptions),
                FMLPaths.GAMEDIR.get().resolve(properties.levelName)), commands, out);
    }

    /**
     * Makes the server ({@code create}) on the worldgen registries and the baked dimensions, creates the levels
     * (a new world: its spawn is chosen), then posts RegisterCommandsEvent and ServerStartedEvent.
     */
    public static MinecraftServer startServer(RegistryAccess.Frozen worldgen, WorldDimensions.Complete dimensions,
            Function<LayeredRegistryAccess<RegistryLayer>, MinecraftServer> create, Commands commands, PrintStream out) {
        List<Registry<?>> registries = new ArrayList<>(worldgen.registries().toList());
        registries.add(dimensions.dimensions());
        MinecraftServer server = create.apply(new LayeredRegistryAccess<>(List.of(RegistryLayer.values()),
                new RegistryAccess.ImmutableRegistryAccess(registries)));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        server.loadLevel();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        WorldBorder border = overworld.getWorldBorder();
        out.printf(Locale.ROOT, "Spawn %d %d %d; world border X %.1f to %.1f, Z %.1f to %.1f%n", spawn.getX(), spawn.getY(),
                spawn.getZ(), border.getMinX(), border.getMaxX(), border.getMinZ(), border.getMaxZ());
        return server;
    }

    /** Runs each console line until {@code stop} or the end of input. */
    static void console(MinecraftServer server, Commands commands, InputStream in, PrintStream out) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        CommandSourceStack console = new CommandSourceStack(message -> out.println(message.getString()),
                new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), overworld, 4, null, server);
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String command = line.strip();
                if (command.isEmpty()) continue;
                if (command.equals("stop") || command.equals("/stop")) break;
                String[] words = command.split(" ", 3);
                ServerPlayer player = words.length < 2 ? null : server.getPlayerList().getPlayers().stream()
                        .filter(p -> p.getScoreboardName().equals(words[1])).findFirst().orElse(null);
                if (words[0].equals("join") && (words.length == 2 || words.length == 3 && words[2].equals("vanilla"))) {
                    join(server, words[1], words.length == 2, out);
                } else if (words[0].equals("as") && words.length == 3 || ACTIONS.contains(words[0]) && words.length >= 2) {
                    if (player == null) out.println("No player named " + words[1]);
                    else if (words[0].equals("as")) commands.performPrefixedCommand(player.createCommandSourceStack(), words[2]);
                    else act(player, words[0], words.length == 3 ? words[2].split(" ") : new String[0], out);
                } else {
                    commands.performPrefixedCommand(console, command);
                }
                // The server ticks only here, once or more after each console line, until the
                // common pool is idle; a dedicated server of the game ticks on its own thread
                // about twenty times a second, whether or not commands arrive.
                drain(server);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.println("Stopping the server");
    }

    /**
     * A client with the same mods (it announces every registered channel), or a vanilla one (none), logs in at
     * the spawn, respawns, then comes back from the Nether; what it is sent is printed.
     */
    private static void join(MinecraftServer server, String name, boolean withMods, PrintStream out) {
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, 4);
        player.setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        Connection connection = new Connection(withMods ? NetworkRegistry.channels() : List.of());
        connection.setListener(packet -> out.println("[to " + name + "] " + switch (packet) {
            case Component message -> message.getString();
            case CustomPacketPayload payload -> "payload " + payload.type().id() + " " + payload;
            default -> packet.toString();
        }));
        out.println(name + " joined the game");
        // The player is placed at once, with none of the network login and configuration exchange
        // a real client goes through; what it announces is only the channel list given to the
        // Connection above.
        server.getPlayerList().placeNewPlayer(connection, player);
        if (!connection.isConnected()) {
            out.println(name + " lost connection: " + connection.getDisconnectedReason().getString());
            server.getPlayerList().remove(player);
            return;
        }
        out.println(name + " respawned");
        player.connection.handleRespawn();
        out.println(name + " changed dimension from minecraft:the_nether to minecraft:overworld");
        // Only the event is posted: the player never leaves the overworld, unlike the game, where
        // this event follows an actual move between levels.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player.connection.player, Level.NETHER, Level.OVERWORLD));
        if (!connection.isConnected()) out.println(name + " lost connection: " + connection.getDisconnectedReason().getString());
    }

    /**
     * What a player's client does, through the game's own handling: {@code move <x> <y> <z>} (a move packet, of the
     * vehicle it steers if it rides one), {@code portal} (it stands in a Nether portal), {@code ride <entity type>} (an
     * entity of the type is made where it stands and it gets on), {@code spawn <mob category>} (a natural spawn attempt
     * where it stands). Prints where it ends up, or what spawned.
     */
    private static void act(ServerPlayer player, String action, String[] args, PrintStream out) {
        ServerLevel level = player.serverLevel();
        try {
            switch (action) {
                case "move" -> {
                    double x = Double.parseDouble(args[0]), y = Double.parseDouble(args[1]), z = Double.parseDouble(args[2]);
                    if (player.getVehicle() != null) {
                        player.connection.handleMoveVehicle(new ServerboundMoveVehiclePacket(x, y, z, player.getYRot(), player.getXRot()));
                    } else {
                        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(x, y, z, player.getYRot(), player.getXRot(), true, false));
                    }
                }
                case "portal" -> {
                    DimensionTransition exit = new NetherPortalBlock().getPortalDestination(level, player, player.blockPosition());
                    if (exit != null) player = player.changeDimension(exit);
                }
                case "ride" -> {
                    Entity vehicle = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(args[0])).orElseThrow(
                            () -> new IllegalArgumentException("unknown entity type " + args[0])).create(level);
                    vehicle.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
                    level.addFreshEntity(vehicle);
                    player.startRiding(vehicle, false);
                }
                default -> {
                    Mob mob = NaturalSpawner.spawnCategoryForPosition(MobCategory.valueOf(args[0].toUpperCase(Locale.ROOT)), level,
                            player.blockPosition());
                    out.println(mob == null ? "Nothing spawned" : mob.getType() + (mob instanceof VariantHolder<?> holder
                            ? " (variant " + holder.getVariant() + ")" : "") + " spawned at " + place(mob));
                    return;
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            out.println("Usage: move <name> <x> <y> <z>, portal <name>, ride <name> <entity type> or spawn <name> <mob category> ("
                    + e.getMessage() + ")");
            return;
        }
        Entity vehicle = player.getVehicle();
        out.println(player.getScoreboardName() + " is at " + place(player) + (vehicle == null ? "" : ", riding " + vehicle.getType()
                + " at " + place(vehicle)));
    }

    private static String place(Entity entity) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f in %s", entity.getX(), entity.getY(), entity.getZ(),
                entity.level().dimension().location());
    }

    /** Ticks the server until the work a command started off-thread has come back and run. */
    public static void drain(MinecraftServer server) {
        do {
            ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.MINUTES);
            server.tickServer();
        } while (!ForkJoinPool.commonPool().isQuiescent());
    }
}
