// Stand-in for Minecraft's BooleanOp: how two shapes combine, as a test on "inside first" and "inside second".
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;

    boolean apply(boolean first, boolean second);
}
