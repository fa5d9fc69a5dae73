// Stand-in for Minecraft's VoxelShape: a region of space, here a union of boxes or two shapes combined by a
// boolean operation, answering whether a point is inside and whether it is empty.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    public abstract boolean contains(double x, double y, double z);

    public abstract boolean isEmpty();

    /** A union of boxes. */
    static final class Boxes extends VoxelShape {
        private final List<AABB> boxes;

        Boxes(List<AABB> boxes) {
            this.boxes = List.copyOf(boxes);
        }

        @Override
        public boolean contains(double x, double y, double z) {
            for (AABB box : boxes) if (box.contains(x, y, z)) return true;
            return false;
        }

        @Override
        public boolean isEmpty() {
            for (AABB box : boxes) {
                if (box.minX < box.maxX && box.minY < box.maxY && box.minZ < box.maxZ) return false;
            }
            return true;
        }
    }

    static final class Joined extends VoxelShape {
        private final VoxelShape first;
        private final VoxelShape second;
        private final BooleanOp op;

        Joined(VoxelShape first, VoxelShape second, BooleanOp op) {
            this.first = first;
            this.second = second;
            this.op = op;
        }

        @Override
        public boolean contains(double x, double y, double z) {
            return op.apply(first.contains(x, y, z), second.contains(x, y, z));
        }

        /** Empty when neither operand contributes: exact for the operations the game uses with empty operands. */
        @Override
        public boolean isEmpty() {
            boolean a = !first.isEmpty(), b = !second.isEmpty();
            return !op.apply(a, false) && !op.apply(false, b) && !(a && b && op.apply(true, true));
        }
    }
}
