// Stand-in for Minecraft's StructureTemplate: a template's size and its saved tag (palette, blocks),
// with the box it covers when placed at a position with a rotation. Blocks are never placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private Vec3i size = Vec3i.ZERO;
    private CompoundTag data = new CompoundTag();

    public Vec3i getSize() {
        return size;
    }

    /** Reads the size list and keeps the rest of the tag as it is. */
    public void load(CompoundTag tag) {
        ListTag values = tag.getList("size", 3);
        size = values.size() == 3 ? new Vec3i(values.getInt(0), values.getInt(1), values.getInt(2)) : Vec3i.ZERO;
        data = tag.copy();
    }

    /** Writes the stored tag's entries into tag. */
    public CompoundTag save(CompoundTag tag) {
        for (String key : data.getAllKeys()) tag.put(key, data.get(key).copy());
        return tag;
    }

    /** The box of the template turned about its origin, then moved to pos. */
    public BoundingBox getBoundingBox(BlockPos pos, Rotation rotation) {
        int x = Math.max(size.getX() - 1, 0);
        int y = Math.max(size.getY() - 1, 0);
        int z = Math.max(size.getZ() - 1, 0);
        int[] corner = switch (rotation) {
            case CLOCKWISE_90 -> new int[] {-z, x};
            case CLOCKWISE_180 -> new int[] {-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[] {z, -x};
            default -> new int[] {x, z};
        };
        return new BoundingBox(pos.getX() + Math.min(0, corner[0]), pos.getY(), pos.getZ() + Math.min(0, corner[1]),
                pos.getX() + Math.max(0, corner[0]), pos.getY() + y, pos.getZ() + Math.max(0, corner[1]));
    }
}
