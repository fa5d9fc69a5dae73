// Stand-in for Minecraft's JigsawPlacement: places the start element of a pool, turned by the
// context's random and lifted onto the heightmap when asked. Jigsaw connections are not followed,
// so the layout is the start piece alone.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

public final class JigsawPlacement {
    private JigsawPlacement() {
    }

    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool, Optional<ResourceLocation> startJigsawName, int maxDepth,
            BlockPos pos, boolean useExpansionHack, Optional<Heightmap.Types> projectStartToHeightmap,
            int maxDistanceFromCenter, PoolAliasLookup aliasLookup, DimensionPadding dimensionPadding,
            LiquidSettings liquidSettings) {
        Rotation rotation = Rotation.values()[context.random().nextInt(Rotation.values().length)];
        StructurePoolElement element = startPool.value().getRandomTemplate(context.random());
        if (element == EmptyPoolElement.INSTANCE) return Optional.empty();
        BoundingBox box = element.getBoundingBox(context.structureTemplateManager(), pos, rotation);
        int centerX = (box.maxX() + box.minX()) / 2;
        int centerZ = (box.maxZ() + box.minZ()) / 2;
        int y = projectStartToHeightmap.map(type -> pos.getY() + context.chunkGenerator().getFirstFreeHeight(centerX,
                centerZ, type, context.heightAccessor(), context.randomState())).orElse(pos.getY());
        PoolElementStructurePiece piece = new PoolElementStructurePiece(context.structureTemplateManager(), element,
                pos, element.getGroundLevelDelta(), rotation, box, liquidSettings);
        // The piece's ground (box bottom plus the element's ground offset) is moved to y.
        piece.move(0, y - (box.minY() + element.getGroundLevelDelta()), 0);
        return Optional.of(new Structure.GenerationStub(new BlockPos(centerX, y, centerZ),
                builder -> builder.addPiece(piece)));
    }
}
