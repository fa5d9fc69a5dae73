// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client left a server.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.Connection;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        /**
         * The connection is dropped here; NeoForge's LoggingOut keeps it for getConnection.
         */
        public LoggingOut(Connection connection) {
        }
    }
}
