// Stand-in for Minecraft's DefaultedRegistry: a registry with a default id, and tag contents by tag.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
