// Stand-in for Minecraft's client: the current level, screen and server connection. Screens open
// at a 427 x 240 scaled window; nothing is rendered.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public ClientLevel level;
    public Screen screen;
    private ClientPacketListener connection;
    private final Thread gameThread = Thread.currentThread();

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins a server (a null listener leaves it); the level is the listener's. */
    public void setConnection(ClientPacketListener connection, ClientLevel level) {
        this.connection = connection;
        this.level = level;
    }

    public void setScreen(Screen screen) {
        // A null screen stays null here, unlike the game, which opens its title screen when
        // setScreen(null) is called with no level loaded.
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }
}
