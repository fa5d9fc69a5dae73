// Stand-in for Minecraft's StreamMemberEncoder: an encoder written as a method of the value.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buffer);
}
