// Stand-in for Minecraft's RegistryOps: a JSON format that also carries the registries, so codecs can
// resolve ids to registry entries while decoding.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registry) {
        return lookup.<E>lookup(registry).map(found -> found);
    }

    /** The getter of a registry when the format carries registries; empty otherwise. */
    public static <E> Optional<HolderGetter<E>> getter(DynamicOps<?> ops, ResourceKey<? extends Registry<? extends E>> registry) {
        return ops instanceof RegistryOps<?> registryOps ? registryOps.getter(registry) : Optional.empty();
    }

    @Override
    public JsonElement toJson(T value) {
        return delegate.toJson(value);
    }

    @Override
    public T fromJson(JsonElement json) {
        return delegate.fromJson(json);
    }
}
