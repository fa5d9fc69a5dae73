// Stand-in for Minecraft's WorldGenerationContext: the lowest generated y and the generated depth.
package net.minecraft.world.level.levelgen;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    /**
     * The values are stored as given in this stub; Minecraft derives them from a generator and a
     * level, clamping to the level's height.
     */
    public WorldGenerationContext(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public int getMinGenY() {
        return minY;
    }

    public int getGenDepth() {
        return height;
    }
}
