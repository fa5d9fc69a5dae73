// Stand-in for Minecraft's MappedRegistry: a registry kept as an insertion-ordered map; frozen registries refuse new ids.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + id + ")");
        if (byId.containsKey(id.location())) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        Holder.Reference<T> holder = Holder.Reference.createStandAlone(id, value);
        byId.put(id.location(), holder);
        // A value already registered under another id is not refused, and its getKey moves to the
        // new id; Minecraft's register throws on a duplicate value.
        byValue.put(value, holder);
        return holder;
    }

    public Registry<T> freeze() {
        // Only sets the flag; Minecraft's freeze also throws if any entry is still unbound.
        frozen = true;
        return this;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public T get(ResourceKey<T> id) {
        return id == null || !id.registry().equals(key.location()) ? null : get(id.location());
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
        return id.registry().equals(key.location()) ? Optional.ofNullable(byId.get(id.location())) : Optional.empty();
    }

    @Override
    public synchronized Set<ResourceLocation> keySet() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> holders() {
        return java.util.List.copyOf(byId.values()).stream();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
                return registry.getHolder(id);
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return registry.holders();
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + " (" + byId.size() + ")]";
    }
}
