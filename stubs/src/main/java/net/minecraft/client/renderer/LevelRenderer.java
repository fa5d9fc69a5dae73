// Stand-in for Minecraft's LevelRenderer: draws the level, the world border's wall among it. Nothing is
// drawn here: the wall gives back the edges and the camera's distance it would be drawn with.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.border.WorldBorder;

public class LevelRenderer {
    /** The west, east, north and south edges of the wall, and the camera's distance to it (which fades it in). */
    public record Wall(double west, double east, double north, double south, double distance) {
    }

    /** The client level's border wall, seen from a camera at (x, z). */
    public Wall renderWorldBorder(double cameraX, double cameraZ) {
        WorldBorder border = Minecraft.getInstance().level.getWorldBorder();
        return new Wall(border.getMinX(), border.getMaxX(), border.getMinZ(), border.getMaxZ(),
                border.getDistanceToBorder(cameraX, cameraZ));
    }
}
