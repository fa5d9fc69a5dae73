// Stand-in for Exotic Worlds' mod entry: it registers the wrapping-settings channel its clients announce.
package com.exoticworlds;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("exotic_worlds")
public final class ExoticWorlds {
    /** The payload of the channel; only the channel's presence is read, so it carries nothing. */
    public enum WrappingSettings implements CustomPacketPayload {
        INSTANCE;

        public static final Type<WrappingSettings> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("exotic_worlds", "wrapping_settings"));

        @Override
        public Type<WrappingSettings> type() {
            return TYPE;
        }
    }

    public ExoticWorlds(IEventBus bus) {
        bus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(WrappingSettings.TYPE, StreamCodec.unit(WrappingSettings.INSTANCE), (payload, context) -> {}));
    }
}
