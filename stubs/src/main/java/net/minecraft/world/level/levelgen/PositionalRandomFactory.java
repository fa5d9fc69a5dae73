// Stand-in for Minecraft's PositionalRandomFactory: derives independent random sources from a name.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource fromHashOf(String name);
}
