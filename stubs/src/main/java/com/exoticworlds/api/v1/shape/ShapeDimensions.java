// Stand-in for the Exotic Worlds API's ShapeDimensions: gives the overworld, Nether and End their
// loop spans. The shape is kept per generator, which is how a level finds it.
package com.exoticworlds.api.v1.shape;

import com.exoticworlds.api.v1.ToroidalShape;
import com.exoticworlds.api.v1.WorldShape;
import com.exoticworlds.api.v1.option.GenerationOptions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class ShapeDimensions {
    private static final Map<ChunkGenerator, WorldShape> SHAPES = Collections.synchronizedMap(new WeakHashMap<>());

    private ShapeDimensions() {
    }

    /** Throws when the overworld, Nether or End stem is missing. */
    public static WorldDimensions withSpans(WorldDimensions dimensions, LoopSpans overworld, LoopSpans nether,
            LoopSpans end, GenerationOptions options) {
        Map<ResourceKey<LevelStem>, LoopSpans> spans =
                Map.of(LevelStem.OVERWORLD, overworld, LevelStem.NETHER, nether, LevelStem.END, end);
        spans.forEach((key, span) -> {
            LevelStem stem = dimensions.get(key).orElseThrow(
                    () -> new IllegalStateException("Missing dimension " + key.location()));
            SHAPES.put(stem.generator(), new ToroidalShape(List.of(span)));
        });
        return dimensions;
    }

    public static Optional<WorldShape> shapeOf(ChunkGenerator generator) {
        return Optional.ofNullable(SHAPES.get(generator));
    }
}
