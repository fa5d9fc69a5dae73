/*
 * Keeps ordinary village structure sets out of Earth worlds when ordinary villages are turned off
 * and lets everything through otherwise. allows checks a single set ID, and filter prunes a list
 * using the caller's own test.
 */
package garsavex.worldgen.structures;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Decides whether ordinary village structure sets may generate in Earth worlds. */
public final class OrdinaryVillagePolicy {
    private OrdinaryVillagePolicy() {}

    public static boolean allows(boolean earthWorld, boolean ordinaryVillages, String structureSetId) {
        return !earthWorld || ordinaryVillages || !"minecraft:villages".equals(structureSetId);
    }

    public static <T> List<T> filter(
            List<T> sets, boolean earthWorld, boolean ordinaryVillages, Predicate<T> nativeVillageSet) {
        Objects.requireNonNull(sets, "sets");
        Objects.requireNonNull(nativeVillageSet, "nativeVillageSet");
        // When nothing is excluded, the caller's own list is returned as is rather than copied;
        // otherwise toList builds a new unmodifiable list.
        if (!earthWorld || ordinaryVillages) return sets;
        return sets.stream().filter(entry -> !nativeVillageSet.test(entry)).toList();
    }
}
