// Stand-in for Minecraft's DefaultedRegistry: a registry with a default id.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
