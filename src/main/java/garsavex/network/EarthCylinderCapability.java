/*
 * Signals, just by being sent, that a client supports the cylinder world; it has a single constant
 * and no fields.
 */
package garsavex.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Presence-only compatible-client capability. */
public enum EarthCylinderCapability implements CustomPacketPayload {
    INSTANCE;

    public static final CustomPacketPayload.Type<EarthCylinderCapability> ID =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("garsavex", "cylinder_v1"));
    /**
     * The unit codec writes no bytes and always decodes to INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EarthCylinderCapability> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
