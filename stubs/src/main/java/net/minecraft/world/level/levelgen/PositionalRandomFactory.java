// Stand-in for Minecraft's PositionalRandomFactory: derives independent random sources from a position or a name.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);

    RandomSource fromHashOf(String name);

    default RandomSource fromHashOf(ResourceLocation name) {
        return fromHashOf(name.toString());
    }
}
