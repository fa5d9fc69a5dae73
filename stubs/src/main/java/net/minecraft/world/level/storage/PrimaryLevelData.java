// Stand-in for Minecraft's PrimaryLevelData: the saved data of a world kept in memory.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private final WorldOptions options;
    private BlockPos spawn = BlockPos.ZERO;
    private float spawnAngle;
    private long gameTime;
    private boolean initialized;

    public PrimaryLevelData(String levelName, WorldOptions options) {
        this.levelName = levelName;
        this.options = options;
    }

    @Override
    public void setSpawn(BlockPos pos, float angle) {
        spawn = pos.immutable();
        spawnAngle = angle;
    }

    @Override
    public BlockPos getSpawnPos() {
        return spawn;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long time) {
        gameTime = time;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean value) {
        initialized = value;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public WorldOptions worldGenOptions() {
        return options;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }
}
