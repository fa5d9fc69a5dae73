// Stand-in for the Exotic Worlds API's GenerationOptions: chosen option values; an option not
// chosen keeps its default.
package com.exoticworlds.api.v1.option;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GenerationOptions {
    public static final GenerationOptions DEFAULT = new GenerationOptions(Map.of());

    private final Map<String, Object> values;

    private GenerationOptions(Map<String, Object> values) {
        this.values = values;
    }

    public <T> GenerationOptions with(WorldOption<T> option, T value) {
        LinkedHashMap<String, Object> next = new LinkedHashMap<>(values);
        next.put(option.key(), value);
        return new GenerationOptions(Map.copyOf(next));
    }
}
