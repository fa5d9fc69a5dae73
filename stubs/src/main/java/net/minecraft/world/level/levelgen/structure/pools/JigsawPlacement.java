// Stand-in for Minecraft's JigsawPlacement: places the start element of a pool, then follows the jigsaw
// blocks of each placed piece to their pools up to maxDepth, keeping pieces within maxDistanceFromCenter
// of the start's centre and clear of the pieces already placed. Every choice is drawn from the context's
// random; each piece is lifted onto the heightmap when asked. No template block is placed.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class JigsawPlacement {
    private JigsawPlacement() {
    }

    /**
     * startJigsawName, useExpansionHack and dimensionPadding are ignored in this stub; Minecraft
     * uses startJigsawName to move the start element so that jigsaw sits at pos, and keeps the
     * layout dimensionPadding blocks clear of the world's bottom and top.
     */
    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool, Optional<ResourceLocation> startJigsawName, int maxDepth,
            BlockPos pos, boolean useExpansionHack, Optional<Heightmap.Types> projectStartToHeightmap,
            int maxDistanceFromCenter, PoolAliasLookup aliasLookup, DimensionPadding dimensionPadding,
            LiquidSettings liquidSettings) {
        RandomSource random = context.random();
        StructureTemplateManager templates = context.structureTemplateManager();
        Rotation rotation = Rotation.values()[random.nextInt(Rotation.values().length)];
        StructurePoolElement element = startPool.value().getRandomTemplate(random);
        if (element == EmptyPoolElement.INSTANCE) return Optional.empty();
        BoundingBox box = element.getBoundingBox(templates, pos, rotation);
        int centerX = (box.maxX() + box.minX()) / 2;
        int centerZ = (box.maxZ() + box.minZ()) / 2;
        int y = projectStartToHeightmap.map(type -> pos.getY() + surface(context, box, type)).orElse(pos.getY());
        PoolElementStructurePiece start = new PoolElementStructurePiece(templates, element, pos,
                element.getGroundLevelDelta(), rotation, box, liquidSettings);
        // The piece's ground (box bottom plus the element's ground offset) is moved to y.
        start.move(0, y - (box.minY() + element.getGroundLevelDelta()), 0);
        List<PoolElementStructurePiece> pieces = new ArrayList<>(List.of(start));
        List<Integer> depths = new ArrayList<>(List.of(0));
        // Breadth first: each placed piece's jigsaws, in a drawn order, take the first element, rotation and
        // facing jigsaw of their pool (all drawn) whose box stays in range and clear of the placed pieces.
        for (int i = 0; i < pieces.size(); i++) {
            PoolElementStructurePiece parent = pieces.get(i);
            // At maxDepth this stub adds nothing more, while Minecraft still tries each jigsaw's
            // fallback pool at that depth.
            if (depths.get(i) >= maxDepth || !(parent.getElement() instanceof SinglePoolElement single)) continue;
            for (StructureTemplate.JigsawBlockInfo jigsaw : shuffled(single.getTemplate(templates)
                    .getJigsaws(parent.getPosition(), parent.getRotation()), random)) {
                Optional<Holder.Reference<StructureTemplatePool>> pool = context.registryAccess()
                        .lookupOrThrow(Registries.TEMPLATE_POOL).get(aliasLookup.lookup(
                                ResourceKey.create(Registries.TEMPLATE_POOL, jigsaw.pool())));
                if (pool.isEmpty()) continue;
                BlockPos target = jigsaw.pos().relative(jigsaw.front());
                PoolElementStructurePiece child = child(templates, pool.get().value(), target, jigsaw,
                        random, pieces, centerX, centerZ, maxDistanceFromCenter, liquidSettings);
                if (child == null) continue;
                // Set on the heightmap as the start is.
                BoundingBox at = child.getBoundingBox();
                projectStartToHeightmap.ifPresent(type -> child.move(0,
                        pos.getY() + surface(context, at, type) - (at.minY() + child.getGroundLevelDelta()), 0));
                pieces.add(child);
                depths.add(depths.get(i) + 1);
            }
        }
        return Optional.of(new Structure.GenerationStub(new BlockPos(centerX, y, centerZ),
                builder -> pieces.forEach(builder::addPiece)));
    }

    /** The first drawn element, rotation and jigsaw of pool facing the parent's jigsaw that fits, or null. */
    private static PoolElementStructurePiece child(StructureTemplateManager templates, StructureTemplatePool pool,
            BlockPos target, StructureTemplate.JigsawBlockInfo parent, RandomSource random,
            List<PoolElementStructurePiece> pieces, int centerX, int centerZ, int maxDistance,
            LiquidSettings liquidSettings) {
        for (StructurePoolElement element : pool.getShuffledTemplates(random)) {
            if (!(element instanceof SinglePoolElement single)) continue;
            for (Rotation rotation : shuffled(Arrays.asList(Rotation.values()), random)) {
                for (StructureTemplate.JigsawBlockInfo joint : shuffled(single.getTemplate(templates)
                        .getJigsaws(BlockPos.ZERO, rotation), random)) {
                    // Joints match on facing alone here; Minecraft also needs the joint's name to
                    // equal the parent jigsaw's target, and a matching top orientation for
                    // vertical joints.
                    if (joint.front() != parent.front().getOpposite()) continue;
                    BlockPos origin = target.subtract(joint.pos());
                    BoundingBox box = element.getBoundingBox(templates, origin, rotation);
                    // Overlap here is tested on x/z footprints against every placed piece;
                    // Minecraft tests the child in three dimensions against the free space left
                    // within its parent.
                    if (box.minX() < centerX - maxDistance || box.maxX() > centerX + maxDistance
                            || box.minZ() < centerZ - maxDistance || box.maxZ() > centerZ + maxDistance
                            || pieces.stream().anyMatch(piece -> piece.getBoundingBox()
                                    .intersects(box.minX(), box.minZ(), box.maxX(), box.maxZ()))) continue;
                    return new PoolElementStructurePiece(templates, element, origin, element.getGroundLevelDelta(),
                            rotation, box, liquidSettings);
                }
            }
        }
        return null;
    }

    /** The first free height of the heightmap at the box's centre. */
    private static int surface(Structure.GenerationContext context, BoundingBox box, Heightmap.Types type) {
        return context.chunkGenerator().getFirstFreeHeight((box.minX() + box.maxX()) / 2, (box.minZ() + box.maxZ()) / 2,
                type, context.heightAccessor(), context.randomState());
    }

    private static <T> List<T> shuffled(List<T> list, RandomSource random) {
        List<T> copy = new ArrayList<>(list);
        Util.shuffle(copy, random);
        return copy;
    }
}
