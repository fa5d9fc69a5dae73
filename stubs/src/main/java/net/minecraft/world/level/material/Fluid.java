// Stand-in for Minecraft's Fluid: a fluid type with its tags and default state.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final boolean source;
    private final FluidState defaultState;

    /**
     * Tags are fixed at construction here; Minecraft binds them from data packs.
     */
    public Fluid(Set<TagKey<Fluid>> tags, boolean source) {
        this.tags = Set.copyOf(tags);
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    public boolean isSource() {
        return source;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
