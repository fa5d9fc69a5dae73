// Stand-in for Minecraft's village pools (VillagePools and each style's pools) and its saved village
// templates: per style a town centre whose jigsaws lead to streets, whose jigsaws lead to houses. The
// templates are plain boxes holding only the blocks read: jigsaws, and in each house two bed heads and a
// workstation.
package net.minecraft.data.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class VillagePools {
    private static final List<String> STYLES = List.of("plains", "desert", "savanna", "snowy", "taiga");

    private VillagePools() {
    }

    /**
     * The pools: minecraft:empty, and per style village/(style)/town_centers and houses (rigid) and streets
     * (terrain matching), each of one template, with the empty fallback.
     */
    public static Registry<StructureTemplatePool> bootstrap() {
        // The game's VillagePools.bootstrap registers into a BootstrapContext and returns nothing;
        // this one fills its own registry and returns it frozen.
        MappedRegistry<StructureTemplatePool> pools = new MappedRegistry<>(Registries.TEMPLATE_POOL);
        ResourceKey<StructureTemplatePool> emptyKey = key("empty");
        Holder<StructureTemplatePool> empty = pools.register(emptyKey,
                new StructureTemplatePool(Holder.Reference.createStandAlone(emptyKey), List.of()));
        for (String style : STYLES) {
            for (String pool : List.of("town_centers/square", "streets/street", "houses/house")) {
                String folder = "village/" + style + "/" + pool.substring(0, pool.indexOf('/'));
                StructureTemplatePool.Projection projection = pool.startsWith("streets")
                        ? StructureTemplatePool.Projection.TERRAIN_MATCHING : StructureTemplatePool.Projection.RIGID;
                // Each pool here holds one template of weight 1, while the game's village pools
                // hold many weighted pieces.
                pools.register(key(folder), new StructureTemplatePool(empty, List.of(Pair.of(
                        StructurePoolElement.single("minecraft:village/" + style + "/" + pool).apply(projection), 1))));
            }
        }
        return pools.freeze();
    }

    /** The saved tag of the game's village template id, if it names one. */
    public static Optional<CompoundTag> template(ResourceLocation id) {
        String[] path = id.getPath().split("/");
        if (!id.getNamespace().equals("minecraft") || path.length != 4 || !path[0].equals("village")
                || !STYLES.contains(path[1])) return Optional.empty();
        String streets = "minecraft:village/" + path[1] + "/streets";
        String houses = "minecraft:village/" + path[1] + "/houses";
        return Optional.ofNullable(switch (path[2] + "/" + path[3]) {
            case "town_centers/square" -> box(9, 3, 9, jigsaw(4, 0, 0, "north", streets), jigsaw(4, 0, 8, "south", streets),
                    jigsaw(0, 0, 4, "west", streets), jigsaw(8, 0, 4, "east", streets));
            case "streets/street" -> box(3, 1, 15, jigsaw(1, 0, 0, "north", streets), jigsaw(1, 0, 14, "south", streets),
                    jigsaw(0, 0, 3, "west", houses), jigsaw(0, 0, 11, "west", houses),
                    jigsaw(2, 0, 3, "east", houses), jigsaw(2, 0, 11, "east", houses));
            case "houses/house" -> box(5, 5, 5, jigsaw(2, 0, 0, "north", "minecraft:empty"),
                    block(1, 1, 3, "minecraft:white_bed", "part", "head"), block(3, 1, 3, "minecraft:white_bed", "part", "head"),
                    block(2, 1, 3, "minecraft:composter", "level", "0"));
            default -> null;
        });
    }

    private static ResourceKey<StructureTemplatePool> key(String path) {
        return ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace(path));
    }

    /** A template tag of the given size: each block is a palette entry and a blocks entry pointing at it. */
    private static CompoundTag box(int x, int y, int z, Block... blocks) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(x, y, z));
        ListTag palette = new ListTag();
        ListTag list = new ListTag();
        for (Block block : blocks) {
            block.entry().putInt("state", palette.size());
            palette.add(block.state());
            list.add(block.entry());
        }
        tag.put("palette", palette);
        tag.put("blocks", list);
        return tag;
    }

    /** A jigsaw facing front (its orientation front_up), leading to pool. */
    private static Block jigsaw(int x, int y, int z, String front, String pool) {
        Block block = block(x, y, z, "minecraft:jigsaw", "orientation", front + "_up");
        CompoundTag nbt = new CompoundTag();
        nbt.putString("pool", pool);
        block.entry().put("nbt", nbt);
        return block;
    }

    /** A block at x, y, z: its state (name and one property) and its blocks entry. */
    private static Block block(int x, int y, int z, String name, String property, String value) {
        CompoundTag state = new CompoundTag();
        state.putString("Name", name);
        CompoundTag properties = new CompoundTag();
        properties.putString(property, value);
        state.put("Properties", properties);
        CompoundTag entry = new CompoundTag();
        entry.put("pos", ints(x, y, z));
        return new Block(state, entry);
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(new Tag.Value(Tag.TAG_INT, value));
        return list;
    }

    private record Block(CompoundTag state, CompoundTag entry) {
    }
}
