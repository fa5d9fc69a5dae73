// Stand-in for Minecraft's Blender: blending with chunks from older worlds. New Earth worlds have none, so
// the empty blender leaves every density and biome as it is.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
