// Stand-in for Minecraft's LevelRenderer: draws the level, the world border's wall among it. Nothing is rendered
// here; the class is named as a client mixin's target only.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
