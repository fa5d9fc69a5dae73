package net.neoforged.fml.startup.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.network.EarthCylinderCapability;
import garsavex.neoforge.NeoForgeEarth;
import garsavex.server.DedicatedEarthCreation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.fml.startup.InGame;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/**
 * Job 6 (the border keeps play on the map) and the wildlife and capital-status commands, in an Earth cylinder
 * that a dedicated server makes from its world file with Exotic Worlds 1.4.6 and Naturalist 2.0.7 installed.
 */
class BorderJobsTest {
    @Test
    void anEarthCylinderKeepsPlayOnTheMapAndAnswersItsCommands() throws Throwable {
        InGame.run(BorderJobsTest.class, "cylinder");
    }

    static void cylinder() throws Exception {
        Commands commands = new Commands();
        MinecraftServer server = start(commands);
        ServerLevel overworld = server.overworld();
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Border limits: the square, cut to the map's north and south (a cylinder keeps the square's east and west).
        var border = overworld.getWorldBorder();
        border.setSize(100000);
        assertEquals(-50000, border.getMinX());
        assertEquals(30697, border.getMaxZ());
        // Exterior ocean: past the south edge only water at sea level minus one and air above it are set, in the
        // level and in the region a chunk's features write through.
        BlockPos exterior = new BlockPos(0, 100, 31000);
        assertFalse(overworld.setBlock(exterior, Blocks.STONE.defaultBlockState(), 3));
        var chunk = overworld.getChunk(0, exterior.getZ() >> 4);
        var noise = new ChunkDependencies(List.of(ChunkStatus.NOISE));
        var region = new WorldGenRegion(overworld, StaticCache2D.create(0, exterior.getZ() >> 4, 0,
                (x, z) -> new GenerationChunkHolder(chunk.getPos(), chunk)), new ChunkStep(ChunkStatus.FEATURES, noise, noise), chunk);
        assertFalse(region.setBlock(exterior, Blocks.STONE.defaultBlockState(), 2));
        // Polar clamp: a move past the north edge stops with the body just inside it.
        List<Object> sent = new ArrayList<>();
        ServerPlayer alex = join(server, overworld, "Alex", -30690.5, sent);
        alex.connection.handleMovePlayer(new ServerboundMovePlayerPacket(0.5, 80, -30800, 0, 0, true, false));
        assertEquals(-30697 + 0.3, alex.getZ(), 1e-6);
        // Portals: a Nether portal whose exit would lie past the south edge takes no one, and says why.
        ServerPlayer bea = join(server, nether, "Bea", 4000.5, sent);
        assertNull(new NetherPortalBlock().getPortalDestination(nether, bea, bea.blockPosition()));
        assertTrue(sent.toString().contains("This portal would exit outside this Earth's supported map."), sent.toString());
        // Cylinder respawn: the respawn in the overworld is sent with the new player, so the one left in the Nether stays put.
        bea.connection.handleRespawn();
        assertSame(overworld, bea.connection.player.serverLevel());
        assertEquals(4000.5, bea.getZ());

        var out = new ByteArrayOutputStream();
        ServerRun.console(server, commands, new ByteArrayInputStream("garsavex wildlife enabled false\ngarsavex capitals status\nstop\n"
                .getBytes(UTF_8)), new PrintStream(out, true, UTF_8));
        String log = out.toString(UTF_8);
        assertTrue(log.contains("Geographic Naturalist animals disabled in this world."), log);
        // Status counts every capital of the plan by its state and lists none of them.
        var status = Pattern.compile("Scale 1:326; worldwide entries 22; plan [\\d.]+ s; \\{(.*)}\\.").matcher(log);
        assertTrue(status.find(), log);
        assertEquals(22, Pattern.compile("=(\\d+)").matcher(status.group(1)).results().mapToInt(m -> Integer.parseInt(m.group(1))).sum(), log);
        assertFalse(log.contains("→"), log);
    }

    /**
     * What the stand-in server's start does (mod construction, registration, data, levels, started event), from the
     * shipped preset's overworld, Nether and End.
     */
    static MinecraftServer start(Commands commands) throws Exception {
        Path game = Files.createTempDirectory("garsavex");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/vanilla-earth-world.json"), "{\"circumnavigation\":true,\"capital_villages\":true}");
        FMLPaths.loadAbsolutePaths(game);
        Path root = Path.of(NeoForgeEarth.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        LoadingModList.of(List.of(new ModFileInfo(new ModFile(root), List.of(new ModInfo("garsavex", "1.0.0"))), new ModFileInfo(
                new ModFile(game), List.of(new ModInfo("exotic_worlds", "1.4.6"), new ModInfo("naturalist", "2.0.7")))));
        var bus = BusBuilder.builder().build();
        new NeoForgeEarth(bus);
        for (Registry<?> registry : List.of(BuiltInRegistries.DENSITY_FUNCTION_TYPE, BuiltInRegistries.BIOME_SOURCE,
                BuiltInRegistries.MATERIAL_RULE, BuiltInRegistries.MATERIAL_CONDITION, BuiltInRegistries.CHUNK_GENERATOR,
                BuiltInRegistries.STRUCTURE_PLACEMENT, BuiltInRegistries.STRUCTURE_TYPE, BuiltInRegistries.STRUCTURE_PIECE)) {
            bus.post(new RegisterEvent(registry.key(), registry));
        }
        // Exotic Worlds registers its wrapping channel, which a cylinder's clients must have (only the id matters).
        bus.post(new RegisterPayloadHandlersEvent()).registrar("1").playToClient(new CustomPacketPayload.Type<EarthCylinderCapability>(
                ResourceLocation.parse("exotic_worlds:wrapping_settings")), EarthCylinderCapability.CODEC, (payload, context) -> {});
        var worldgen = WorldgenData.load(List.of(root));
        WorldDimensions preset = worldgen.registryOrThrow(Registries.WORLD_PRESET)
                .get(ResourceLocation.parse("garsavex:earth_326")).createWorldDimensions();
        Properties properties = new Properties();
        properties.setProperty("level-seed", "1");
        var settings = new DedicatedServerProperties(properties);
        // What the creation mixin does at createDimensions' return for level-type garsavex:earth_326.
        var dimensions = DedicatedEarthCreation.applyNewWorld("garsavex:earth_326", "{}", true, "world", worldgen,
                preset);
        var registries = new ArrayList<Registry<?>>(worldgen.registries().toList());
        registries.add(dimensions.bake(new MappedRegistry<>(Registries.LEVEL_STEM)).dimensions());
        MinecraftServer server = new DedicatedServer(new LayeredRegistryAccess<>(List.of(RegistryLayer.values()),
                new RegistryAccess.ImmutableRegistryAccess(registries)), new PrimaryLevelData("world", settings.worldOptions),
                game.resolve("world"), settings);
        server.loadLevel();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** A client with the same mods logs in at (0.5, 80, z) in the level; what it is sent goes to sent. */
    static ServerPlayer join(MinecraftServer server, ServerLevel level, String name, double z, List<Object> sent) {
        ServerPlayer player = new ServerPlayer(server, level, name, 4);
        player.setUUID(UUID.nameUUIDFromBytes(name.getBytes(UTF_8)));
        player.moveTo(0.5, 80, z, 0, 0);
        Connection connection = new Connection(NetworkRegistry.channels());
        connection.setListener(sent::add);
        server.getPlayerList().placeNewPlayer(connection, player);
        assertTrue(connection.isConnected(), () -> connection.getDisconnectedReason().getString());
        return player;
    }
}
