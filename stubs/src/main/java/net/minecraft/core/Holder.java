// Stand-in for Minecraft's Holder: a value held directly, or a registry entry named by key (with its tags).
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(ResourceLocation id) {
        return unwrapKey().map(key -> key.location().equals(id)).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return false;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A named entry; its value may be bound after the reference is handed out. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        private Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * The game's createStandAlone takes an owner and a key and leaves the value unbound; this
         * stub takes a value instead and has no owner.
         */
        public static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) {
            return new Reference<>(key, value);
        }

        public static <T> Reference<T> createStandAlone(ResourceKey<T> key) {
            return new Reference<>(key, null);
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        public void bindTags(Set<TagKey<T>> bound) {
            tags = Set.copyOf(new HashSet<>(bound));
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
