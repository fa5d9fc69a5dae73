// Stand-in for the Exotic Worlds API's option registry. Exotic Worlds registers its own
// climate_compression option (on by default); other mods add theirs.
package com.exoticworlds.api.v1.option;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class WorldOptions {
    private static final List<WorldOption<?>> OPTIONS = new ArrayList<>(
            List.of(new WorldOption<>("climate_compression", 100, Codec.BOOL, true)));

    private WorldOptions() {
    }

    public static synchronized void register(WorldOption<?> option) {
        if (OPTIONS.stream().anyMatch(existing -> existing.key().equals(option.key()))) {
            throw new IllegalStateException("Duplicate world option " + option.key());
        }
        OPTIONS.add(option);
    }

    /** Every registered option, in option order. */
    public static synchronized List<WorldOption<?>> all() {
        return OPTIONS.stream().sorted(Comparator.comparingInt(WorldOption::order)).toList();
    }
}
