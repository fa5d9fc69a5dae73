/*
 * Tracks the client's current level and tells the shared boundary client when it changes. The
 * check runs at the end of every client tick and again before an incoming boundary payload is
 * applied. Logging out clears boundary state and the preview profile, and forgets the level so the
 * next world counts as a change. Preview hooks are used only if support and the user's preference
 * both held when register ran.
 */
package garsavex.neoforge;

import garsavex.client.EarthBoundaryClient;
import garsavex.compat.xaero.XaeroPreviewPreference;
import garsavex.compat.xaero.XaeroPreviewProfile;
import garsavex.fabric.xaero.XaeroPreviewHooks;
import garsavex.network.EarthBoundaryPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client lifecycle adapter forwarding world changes and payloads to the shared boundary client. */
final class NeoForgeEarthClient {
    /**
     * The last level handed to worldChanged, compared by identity.
     */
    private static ClientLevel currentLevel;
    /**
     * Read once in register, so a later preference change has no effect on this flag.
     */
    private static boolean previewEnabled;

    private NeoForgeEarthClient() {}

    static void register(IEventBus events) {
        previewEnabled = NeoForgeXaeroPreviewSupport.available() && XaeroPreviewPreference.enabled();
        events.addListener((ClientTickEvent.Post event) -> refreshWorld(Minecraft.getInstance()));
        events.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            EarthBoundaryClient.clear(Minecraft.getInstance());
            if (previewEnabled) XaeroPreviewHooks.setProfile(null);
            currentLevel = null;
        });
    }

    static void receive(EarthBoundaryPayload packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Refreshing first ensures the boundary client has seen a just-switched level before this
        // payload is applied.
        refreshWorld(minecraft);
        EarthBoundaryClient.receive(minecraft, packet);
    }

    static void receive(XaeroPreviewProfile packet) {
        if (previewEnabled) XaeroPreviewHooks.setProfile(packet.decode());
    }

    private static void refreshWorld(Minecraft minecraft) {
        // The comparison is by identity, so going from a level to null (or back) counts as a
        // change.
        if (currentLevel == minecraft.level) return;
        currentLevel = minecraft.level;
        // The preview is closed on every level change, including a change to no level.
        if (previewEnabled) XaeroPreviewHooks.close();
        EarthBoundaryClient.worldChanged(minecraft, currentLevel);
    }
}
