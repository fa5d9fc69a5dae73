// Stand-in for Minecraft's client run, inside the game class loader once the mixin configs are added.
package net.neoforged.fml.startup.client;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.startup.ModLauncher;
import net.neoforged.fml.startup.server.ServerRun;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Constructs the mods, registers content and loads data as the server run does, opens the create-world screen,
 * then reads console lines as the player's hands: {@code press <widget>} and {@code type <widget> <text>}, a widget
 * named by its number in the screen's listing or by its text. Create starts the integrated server (the
 * dedicated server's classes on the created dimensions) and the player joins; then a line is {@code respawn},
 * a command typed in chat, or {@code stop} (the player leaves and the server stops). Each frame prints the
 * client level's border and what its wall and vignette would be drawn with.
 */
public final class ClientRun {
    private static final String PLAYER = "Player";

    private ClientRun() {}

    public static void run(ModLauncher launcher, InputStream in, PrintStream out) {
        RegistryAccess.Frozen worldgen = ServerRun.loadMods(launcher);
        Minecraft minecraft = Minecraft.getInstance();
        CreateWorldScreen create = CreateWorldScreen.openFresh(minecraft, worldgen);
        out.println("Type press <widget>, type <widget> <text> (a widget by its number or text), or stop");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line = ""; line != null && !line.strip().equals("stop"); line = reader.readLine()) {
                if (!line.isBlank()) act(minecraft.screen, line.strip(), out);
                if (create.createdDimensions() != null) {
                    play(worldgen, create.createdDimensions(), create.createdLevelData(), reader, out);
                    return;
                }
                if (minecraft.screen == null) return;
                show(minecraft.screen, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Draws the screen (which lays out its lists) and prints its title and widgets, numbered. */
    private static void show(Screen screen, PrintStream out) {
        screen.render(new GuiGraphics(), 0, 0, 0.0F);
        out.println("[" + screen.getTitle().getString() + "]");
        List<AbstractWidget> widgets = widgets(screen);
        for (int i = 0; i < widgets.size(); i++) {
            out.println("  " + (i + 1) + " " + text(widgets.get(i)) + (widgets.get(i).active ? "" : " (inactive)"));
        }
    }

    /** The visible widgets of the screen, with the widgets of its lists' rows in place of the lists. */
    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof ContainerObjectSelectionList<?> list) {
                for (var row : list.children()) for (GuiEventListener widget : row.children()) widgets.add((AbstractWidget) widget);
            } else if (child instanceof AbstractWidget widget && widget.visible) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    private static String text(AbstractWidget widget) {
        return widget.getMessage().getString() + (widget instanceof EditBox box ? ": " + box.getValue() : "");
    }

    /** A click in the middle of the widget (an inactive one shows its tooltip instead), or text typed into a field. */
    private static void act(Screen screen, String line, PrintStream out) {
        String[] words = line.split(" ", 2);
        boolean type = words[0].equals("type");
        String name = words.length < 2 ? "" : type ? words[1].split(" ", 2)[0] : words[1];
        List<AbstractWidget> widgets = widgets(screen);
        AbstractWidget widget = null;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (name.equals(String.valueOf(i + 1)) || name.equals(widgets.get(i).getMessage().getString())) widget = widgets.get(i);
        }
        if (!type && !words[0].equals("press")) {
            out.println("Type press <widget>, type <widget> <text>, or stop");
        } else if (widget == null) {
            out.println("No widget " + name + " on this screen");
        } else if (type && widget instanceof EditBox box) {
            String[] text = words[1].split(" ", 2);
            box.setValue(text.length < 2 ? "" : text[1]);
        } else if (type) {
            out.println(text(widget) + " is not a text field");
        } else if (!widget.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0)) {
            out.println(text(widget) + " is inactive" + (widget.getTooltip() == null ? "" : ": " + widget.getTooltip().message().getString()));
        }
    }

    /**
     * Starts the integrated server on the created world, joins it as the player and plays: each line is
     * {@code respawn}, a command, or {@code stop}.
     */
    private static void play(RegistryAccess.Frozen worldgen, WorldDimensions.Complete dimensions,
            PrimaryLevelData data, BufferedReader reader, PrintStream out) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        out.println("Preparing level \"" + data.getLevelName() + "\"");
        Commands commands = new Commands();
        MinecraftServer server = ServerRun.startServer(worldgen, dimensions, registries -> new MinecraftServer(registries, data,
                FMLPaths.GAMEDIR.get().resolve("saves").resolve(data.getLevelName())), commands, out);
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), PLAYER, 4);
        player.setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes(StandardCharsets.UTF_8)));
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        Connection connection = new Connection(NetworkRegistry.channels());
        ClientPacketListener listener = new ClientPacketListener(minecraft, connection);
        minecraft.setConnection(listener, new ClientLevel(Level.OVERWORLD, server.overworld().dimensionTypeRegistration(),
                server.registryAccess()));
        connection.setListener(packet -> receive(listener, packet, out));
        server.getPlayerList().placeNewPlayer(connection, player);
        out.println(PLAYER + " joined the game. Type respawn, a command, or stop");
        for (String line = ""; line != null && !line.strip().equals("stop") && connection.isConnected(); line = reader.readLine()) {
            if (line.strip().equals("respawn")) player.connection.handleRespawn();
            else if (!line.isBlank()) commands.performPrefixedCommand(player.connection.player.createCommandSourceStack(), line.strip());
            ServerRun.drain(server);
            frame(player.connection.player, out);
        }
        if (!connection.isConnected()) out.println("Disconnected: " + connection.getDisconnectedReason().getString());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(connection));
        out.println(PLAYER + " left the game");
        frame(player.connection.player, out);
        minecraft.setConnection(null, null);
        ServerRun.stopServer(server);
        out.println("Stopping the server");
    }

    /** What the client does with a packet: the border packet and payloads go to their handlers, chat is shown. */
    private static void receive(ClientPacketListener listener, Object packet, PrintStream out) {
        switch (packet) {
            case ClientboundInitializeBorderPacket border -> listener.handleInitializeBorder(border);
            case CustomPacketPayload payload -> handle(payload);
            case Component message -> out.println(message.getString());
            default -> { }
        }
    }

    /** The payload as the client reads it from the wire, given to the handler its mod registered. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(T payload) {
        var registration = (NetworkRegistry.Registration<T>) NetworkRegistry.registration(payload.type().id());
        registration.handler().handle(registration.codec().decode(NetworkRegistry.encode(payload,
                Minecraft.getInstance().level.registryAccess())), () -> null);
    }

    /** One client tick, then the level's border and the wall and vignette as they would be drawn around the player. */
    private static void frame(ServerPlayer player, PrintStream out) {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        WorldBorder border = Minecraft.getInstance().level.getWorldBorder();
        LevelRenderer.Wall wall = new LevelRenderer().renderWorldBorder(player.getX(), player.getZ());
        out.printf(Locale.ROOT, "Client border X %.1f to %.1f, Z %.1f to %.1f%n", border.getMinX(), border.getMaxX(),
                border.getMinZ(), border.getMaxZ());
        out.printf(Locale.ROOT, "Wall X %.1f to %.1f, Z %.1f to %.1f, %.1f from the camera; vignette %.1f from the player%n",
                wall.west(), wall.east(), wall.north(), wall.south(), wall.distance(),
                new Gui().renderVignette(new GuiGraphics(), player));
    }
}
