// Stand-in for Minecraft's CarvingContext: the seeded noise and height range a carver works in.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class CarvingContext extends WorldGenerationContext {
    private final RandomState randomState;

    public CarvingContext(int minY, int height, RandomState randomState) {
        super(minY, height);
        this.randomState = randomState;
    }

    public RandomState randomState() {
        return randomState;
    }
}
