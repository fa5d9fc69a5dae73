// Stand-in for NeoForge's NetworkRegistry: the registered payload types and the channels each
// connection negotiated (registered here and announced by the other side).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(Registration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (PAYLOADS.putIfAbsent(id, registration) != null) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
    }

    /** The registered channels, as a client with the same mods announces them. */
    public static java.util.Set<ResourceLocation> channels() {
        return java.util.Set.copyOf(PAYLOADS.keySet());
    }

    public static Registration<?> registration(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static boolean hasChannel(ServerGamePacketListenerImpl listener, ResourceLocation id) {
        return PAYLOADS.containsKey(id) && listener.getConnection().hasChannel(id);
    }

    /** Writes a payload with its registered codec; an unregistered payload cannot be sent. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> RegistryFriendlyByteBuf encode(T payload, RegistryAccess registries) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registries);
        ((StreamCodec<? super RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, payload);
        return buffer;
    }
}
