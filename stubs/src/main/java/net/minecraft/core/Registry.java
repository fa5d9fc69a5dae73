// Stand-in for Minecraft's Registry: entries by id, with codecs that write an entry as its id.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Stream<Holder.Reference<T>> holders();

    HolderLookup.RegistryLookup<T> asLookup();

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default boolean containsKey(ResourceLocation id) {
        return keySet().contains(id);
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    /** The entries carrying the tag, in registration order. */
    default Iterable<Holder<T>> getTagOrEmpty(net.minecraft.tags.TagKey<T> tag) {
        // Minecraft instead returns the tag's own entry list, in the order the tag lists them.
        return holders().filter(holder -> holder.is(tag)).<Holder<T>>map(holder -> holder).toList();
    }

    default Stream<T> stream() {
        return holders().map(Holder::value);
    }

    @Override
    default java.util.Iterator<T> iterator() {
        return stream().iterator();
    }

    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(id -> {
            T value = get(id);
            return value == null ? DataResult.error(() -> "Unknown registry key in " + key().location() + ": " + id)
                    : DataResult.success(value);
        }, value -> {
            ResourceLocation id = getKey(value);
            return id == null ? DataResult.error(() -> "Unknown registry element in " + key().location() + ": " + value)
                    : DataResult.success(id);
        });
    }

    /** Adds an entry to a writable registry; the value is returned for chaining. */
    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (!(registry instanceof MappedRegistry<V> mapped)) {
            throw new IllegalStateException("Registry " + registry.key().location() + " is not writable");
        }
        mapped.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
