// Stand-in for Minecraft's HolderSet: a set of registry entries, listed directly or named by a tag.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    boolean contains(Holder<T> holder);

    Optional<TagKey<T>> unwrapKey();

    @Override
    default Iterator<Holder<T>> iterator() {
        return stream().iterator();
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    /** Entries compare by key when they have one, so equal references from different lookups match. */
    private static <T> boolean same(Holder<T> a, Holder<T> b) {
        if (a == b) return true;
        Optional<?> ka = a.unwrapKey(), kb = b.unwrapKey();
        return ka.isPresent() && ka.equals(kb);
    }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return contents.stream().anyMatch(entry -> HolderSet.same(entry, holder));
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** The entries of a tag, as resolved when the set was made. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            // Also matches an entry that shares a key with a listed member, where Minecraft's
            // named set asks only the holder's tags.
            return holder.is(key) || contents.stream().anyMatch(entry -> HolderSet.same(entry, holder));
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
