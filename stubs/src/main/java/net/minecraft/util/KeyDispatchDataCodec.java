// Stand-in for Minecraft's KeyDispatchDataCodec: the map codec a dispatched type writes its fields with.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }

    /** A plain value codec, written under the "argument" key of the dispatched object. */
    public static <A> KeyDispatchDataCodec<A> of(Codec<A> codec) {
        return new KeyDispatchDataCodec<>(codec.fieldOf("argument"));
    }
}
