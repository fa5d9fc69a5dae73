// Stand-in for Minecraft's StructureTemplate: a template's size and its saved tag (palette, blocks),
// with the box it covers and its jigsaw blocks when placed at a position with a rotation. Blocks are
// never placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private Vec3i size = Vec3i.ZERO;
    private CompoundTag data = new CompoundTag();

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
        // The box turns about the template's origin only and is never mirrored; Minecraft's box
        // takes place settings with a rotation pivot and a mirror.
        int[] corner = turn(Math.max(size.getX() - 1, 0), Math.max(size.getZ() - 1, 0), rotation);
        return new BoundingBox(pos.getX() + Math.min(0, corner[0]), pos.getY(), pos.getZ() + Math.min(0, corner[1]),
                pos.getX() + Math.max(0, corner[0]), pos.getY() + Math.max(size.getY() - 1, 0),
                pos.getZ() + Math.max(0, corner[1]));
    }

    /**
     * The jigsaw blocks (palette name minecraft:jigsaw, facing the front of their orientation, leading to
     * the pool their nbt names), turned and moved as the box is.
     */
    public List<JigsawBlockInfo> getJigsaws(BlockPos pos, Rotation rotation) {
        ListTag palette = data.getList("palette", 10);
        ListTag blocks = data.getList("blocks", 10);
        List<JigsawBlockInfo> jigsaws = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            CompoundTag state = palette.getCompound(block.getInt("state"));
            if (!state.getString("Name").equals("minecraft:jigsaw")) continue;
            ListTag at = block.getList("pos", 3);
            int[] turned = turn(at.getInt(0), at.getInt(2), rotation);
            String front = state.getCompound("Properties").getString("orientation").split("_")[0];
            jigsaws.add(new JigsawBlockInfo(pos.offset(turned[0], at.getInt(1), turned[1]),
                    rotation.rotate(Direction.valueOf(front.toUpperCase(Locale.ROOT))),
                    ResourceLocation.parse(block.getCompound("nbt").getString("pool"))));
        }
        return jigsaws;
    }

    /** A template offset x, z turned about the origin. */
    private static int[] turn(int x, int z, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new int[] {-z, x};
            case CLOCKWISE_180 -> new int[] {-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[] {z, -x};
            default -> new int[] {x, z};
        };
    }

    /**
     * Minecraft's jigsaw info also carries the block's joint type, name, target and priorities;
     * here only position, facing and pool are kept.
     */
    public record JigsawBlockInfo(BlockPos pos, Direction front, ResourceLocation pool) {
    }
}
