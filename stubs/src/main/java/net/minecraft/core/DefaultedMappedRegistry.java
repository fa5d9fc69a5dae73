// Stand-in for Minecraft's DefaultedMappedRegistry: a mapped registry made with a default id, which nothing
// here reads.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    /**
     * The default id is ignored, so an unknown id gets null, where Minecraft returns the default
     * entry.
     */
    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
    }
}
