// Stand-in for Minecraft's DimensionPadding: blocks a jigsaw layout keeps free below and above.
package net.minecraft.world.level.levelgen.structure.pools;

public record DimensionPadding(int bottom, int top) {
    public static final DimensionPadding ZERO = new DimensionPadding(0, 0);
}
