// Stand-in for Minecraft's StructurePoolElement: one weighted entry of a template pool, with the
// box it covers when placed and how it follows the terrain.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Unlike Minecraft's class, this stub has no methods to list an element's jigsaw blocks, give its
 * size or place it; it gives only its box, type and projection.
 */
public abstract class StructurePoolElement {
    public static final Codec<StructurePoolElement> CODEC = StructurePoolElementType.CODEC
            .dispatch("element_type", StructurePoolElement::getType, StructurePoolElementType::codec);
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    protected static <E extends StructurePoolElement> RecordCodecBuilder<E, StructureTemplatePool.Projection> projectionCodec() {
        return StructureTemplatePool.Projection.CODEC.fieldOf("projection").forGetter(StructurePoolElement::getProjection);
    }

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation);

    public abstract StructurePoolElementType<?> getType();

    public StructureTemplatePool.Projection getProjection() {
        StructureTemplatePool.Projection value = projection;
        if (value == null) throw new IllegalStateException("Pool element has no projection");
        return value;
    }

    /** Blocks from the bottom of the box to the ground the element stands on. */
    public int getGroundLevelDelta() {
        return 1;
    }

    public static Function<StructureTemplatePool.Projection, LegacySinglePoolElement> legacy(String id) {
        return projection -> new LegacySinglePoolElement(ResourceLocation.parse(id), Optional.empty(), projection);
    }

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        return projection -> new SinglePoolElement(ResourceLocation.parse(id), Optional.empty(), projection);
    }
}
