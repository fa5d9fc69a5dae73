// Stand-in for the Exotic Worlds API's ToroidalShape: a dimension that loops over chunk spans on
// some axes, each axis on its own, keeping chunk-local indices.
package com.exoticworlds.api.v1;

import com.exoticworlds.api.v1.shape.LoopSpans;

import java.util.List;

import net.minecraft.core.Direction;

public record ToroidalShape(List<LoopSpans> spans) implements WorldShape {
    public boolean loops(Direction.Axis axis) {
        return spans.stream().anyMatch(span -> span.axis() == axis);
    }

    public boolean decomposesPerAxis() {
        return true;
    }

    public boolean preservesLocalIndices() {
        return true;
    }

    public int minChunk(Direction.Axis axis) {
        return span(axis).min();
    }

    public int maxChunk(Direction.Axis axis) {
        return span(axis).max();
    }

    private LoopSpans span(Direction.Axis axis) {
        return spans.stream().filter(span -> span.axis() == axis).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("The shape does not loop on " + axis));
    }
}
