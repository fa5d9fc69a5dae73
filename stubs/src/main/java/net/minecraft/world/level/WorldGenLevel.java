// Stand-in for Minecraft's WorldGenLevel: a level view used while generating.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    @Override
    long getSeed();
}
