// Stand-in for Minecraft's WorldData: a saved world's name, options and overworld data.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    String getLevelName();

    WorldOptions worldGenOptions();

    ServerLevelData overworldData();
}
