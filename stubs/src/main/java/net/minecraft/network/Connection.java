// Stand-in for Minecraft's Connection: one side's link to the other. Nothing goes over a wire:
// it keeps the channels the other side announced, what was sent (payloads and chat messages),
// and why it was closed.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final Set<ResourceLocation> channels = new CopyOnWriteArraySet<>();
    private final List<Object> sent = new ArrayList<>();
    private Consumer<Object> listener = packet -> {};
    private Component disconnectReason;

    public Connection(Collection<ResourceLocation> remoteChannels) {
        channels.addAll(remoteChannels);
    }

    /** Whether the other side announced this payload channel. */
    public boolean hasChannel(ResourceLocation id) {
        return channels.contains(id);
    }

    /** Called for each payload or message sent from now on. */
    public void setListener(Consumer<Object> listener) {
        this.listener = listener;
    }

    /** Sends a payload or a chat Component; nothing is sent once disconnected. */
    public synchronized void send(Object packet) {
        if (!isConnected()) return;
        sent.add(packet);
        listener.accept(packet);
    }

    public synchronized List<CustomPacketPayload> sentPayloads() {
        return sent.stream().filter(CustomPacketPayload.class::isInstance).map(CustomPacketPayload.class::cast).toList();
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public void disconnect(Component reason) {
        if (disconnectReason == null) disconnectReason = reason;
    }

    public Component getDisconnectedReason() {
        return disconnectReason;
    }
}
