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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.WorldDimensions;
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

/**
 * Constructs the mods, registers content, loads data, creates the levels, then runs the console. The
 * world is made anew at each start (nothing is saved). Besides commands, the console takes
 * {@code join <name>} (a client with the same mods logs in, respawns and comes back from the Nether; the
 * payloads it is sent are printed) and {@code as <name> <command>} (the command run by that player).
 */
public final class ServerRun {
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
                FMLPaths.GAMEDIR.get().resolve(properties.levelName), properties), commands, out);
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
                new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), overworld, 4, "Server", null, server);
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String command = line.strip();
                if (command.isEmpty()) continue;
                if (command.equals("stop") || command.equals("/stop")) break;
                String[] words = command.split(" ", 3);
                if (words[0].equals("join") && words.length == 2) {
                    join(server, words[1], out);
                } else if (words[0].equals("as") && words.length == 3) {
                    ServerPlayer player = server.getPlayerList().getPlayers().stream()
                            .filter(p -> p.getScoreboardName().equals(words[1])).findFirst().orElse(null);
                    if (player == null) out.println("No player named " + words[1]);
                    else commands.performPrefixedCommand(player.createCommandSourceStack(), words[2]);
                } else {
                    commands.performPrefixedCommand(console, command);
                }
                drain(server);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.println("Stopping the server");
    }

    /**
     * A client with the same mods (it announces every registered channel) logs in at the spawn, respawns,
     * then comes back from the Nether; what it is sent is printed.
     */
    private static void join(MinecraftServer server, String name, PrintStream out) {
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, 4);
        player.setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        Connection connection = new Connection(NetworkRegistry.channels());
        connection.setListener(packet -> out.println("[to " + name + "] " + switch (packet) {
            case Component message -> message.getString();
            case CustomPacketPayload payload -> "payload " + payload.type().id() + " " + payload;
            default -> packet.toString();
        }));
        out.println(name + " joined the game");
        server.getPlayerList().placeNewPlayer(connection, player);
        out.println(name + " respawned");
        player.connection.handleRespawn();
        out.println(name + " changed dimension from minecraft:the_nether to minecraft:overworld");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player.connection.player, Level.NETHER, Level.OVERWORLD));
        if (!connection.isConnected()) out.println(name + " lost connection: " + connection.getDisconnectedReason().getString());
    }

    /** Ticks the server until the work a command started off-thread has come back and run. */
    public static void drain(MinecraftServer server) {
        do {
            ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.MINUTES);
            server.tickServer();
        } while (!ForkJoinPool.commonPool().isQuiescent());
    }
}
