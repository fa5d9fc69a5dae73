// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf made with the registries; no
// payload the mod sends names a registry entry, so they are not kept.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The game's constructor also takes the ByteBuf it wraps.
     */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
    }
}
