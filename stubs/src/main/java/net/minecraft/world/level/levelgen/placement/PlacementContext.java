// Stand-in for Minecraft's PlacementContext: the level a placement runs in (the modifiers stood in
// for do not read it).
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;

public class PlacementContext {
    /**
     * Holds only the level; Minecraft's also carries the chunk generator.
     */
    private final WorldGenLevel level;

    public PlacementContext(WorldGenLevel level) {
        this.level = level;
    }
}
