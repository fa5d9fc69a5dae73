// Stand-in for Minecraft's Shapes: the empty shape, the full block, boxes, everything, and joins.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {
    }

    private static final VoxelShape EMPTY = new VoxelShape.Boxes(List.of());
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);
    public static final VoxelShape INFINITY = box(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * The game throws when a minimum exceeds its maximum; here no check is made and AABB just
     * sorts the corners.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape.Boxes(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape.Boxes(List.of(box));
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        return new VoxelShape.Joined(first, second, op);
    }
}
