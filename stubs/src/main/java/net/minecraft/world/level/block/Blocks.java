// Stand-in for Minecraft's Blocks: the blocks the mod names, with their plain traits. A block that only
// data names (a surface rule, a default block) is added on first use as a plain solid block.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Only these blocks are constants here, each with a single state and fixed traits, while
 * Minecraft's Blocks declares every vanilla block with its properties.
 */
public final class Blocks {
    private Blocks() {
    }

    public static final Block AIR = register("air", new Block(true, false, false, null, Set.of()));
    public static final Block STONE = solid("stone");
    public static final Block WATER = fluid("water", Fluids.WATER);
    public static final Block LAVA = fluid("lava", Fluids.LAVA);
    public static final Block SAND = solid("sand", BlockTags.SAND);
    public static final Block RED_SAND = solid("red_sand", BlockTags.SAND);
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block RED_SANDSTONE = solid("red_sandstone");
    public static final Block DIRT = solid("dirt", BlockTags.DIRT);
    public static final Block COARSE_DIRT = solid("coarse_dirt", BlockTags.DIRT);
    public static final Block PODZOL = solid("podzol", BlockTags.DIRT);
    public static final Block GRASS_BLOCK = solid("grass_block", BlockTags.DIRT);
    public static final Block GRAVEL = solid("gravel");
    public static final Block OAK_LOG = solid("oak_log", BlockTags.LOGS);
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(false, true, false, null, Set.of(BlockTags.LEAVES)));
    public static final Block MAGMA_BLOCK = solid("magma_block");
    public static final Block CACTUS = register("cactus", new Block(false, true, false, null, Set.of()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(false, false, false, null, Set.of()));
    public static final Block FIRE = register("fire", new Block(false, false, false, null, Set.of()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(false, false, false, null, Set.of()));
    public static final Block CAMPFIRE = register("campfire", new Block(false, true, false, null, Set.of()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(false, true, false, null, Set.of()));

    /**
     * An unknown id is registered here as a new plain solid block, whereas Minecraft's block
     * registry gives air for an id it does not know.
     */
    public static synchronized Block byName(ResourceLocation id) {
        Block known = BuiltInRegistries.BLOCK.get(id);
        return known != null ? known : Registry.register(BuiltInRegistries.BLOCK, id, new Block());
    }

    @SafeVarargs
    private static Block solid(String id, TagKey<Block>... tags) {
        return register(id, new Block(false, true, true, null, Set.of(tags)));
    }

    private static Block fluid(String id, Fluid fluid) {
        return register(id, new Block(false, false, false, fluid, Set.of()));
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
