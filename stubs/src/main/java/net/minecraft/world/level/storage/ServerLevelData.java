// Stand-in for Minecraft's ServerLevelData: a level's saved spawn, time and initialised flag.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface ServerLevelData {
    void setSpawn(BlockPos pos, float angle);

    BlockPos getSpawnPos();

    long getGameTime();

    void setGameTime(long time);

    boolean isInitialized();

    void setInitialized(boolean initialized);

    String getLevelName();
}
