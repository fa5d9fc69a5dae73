// Stand-in for Minecraft's SinglePoolElement: an element placing one structure template, named by
// id or given directly.
package net.minecraft.world.level.levelgen.structure.pools;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    /** Processor lists are kept as written (an id or a list); the stand-in applies none. */
    protected static final Codec<JsonElement> PROCESSORS = Codec.of(DataResult::success, json -> json);
    private static final JsonElement NO_PROCESSORS = new JsonPrimitive("minecraft:empty");
    public static final MapCodec<SinglePoolElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("location").forGetter(SinglePoolElement::location),
            PROCESSORS.optionalFieldOf("processors", NO_PROCESSORS).forGetter(element -> element.processors),
            StructurePoolElement.<SinglePoolElement>projectionCodec(),
            LiquidSettings.CODEC.optionalFieldOf("override_liquid_settings").forGetter(e -> e.overrideLiquidSettings))
            .apply(i, (location, processors, projection, liquid) ->
                    new SinglePoolElement(Either.left(location), processors, projection, liquid)));
    protected final Either<ResourceLocation, StructureTemplate> template;
    protected final JsonElement processors;
    protected final Optional<LiquidSettings> overrideLiquidSettings;

    protected SinglePoolElement(Either<ResourceLocation, StructureTemplate> template, JsonElement processors,
            StructureTemplatePool.Projection projection, Optional<LiquidSettings> overrideLiquidSettings) {
        super(projection);
        this.template = template;
        this.processors = processors;
        this.overrideLiquidSettings = overrideLiquidSettings;
    }

    SinglePoolElement(ResourceLocation location, Optional<LiquidSettings> overrideLiquidSettings,
            StructureTemplatePool.Projection projection) {
        this(Either.left(location), NO_PROCESSORS, projection, overrideLiquidSettings);
    }

    private ResourceLocation location() {
        // Minecraft's codec returns an error result when asked to encode a direct template; this
        // stub throws IllegalStateException instead.
        return template.left().orElseThrow(() -> new IllegalStateException("Cannot serialize a direct template"));
    }

    public StructureTemplate getTemplate(StructureTemplateManager templates) {
        return template.map(templates::getOrCreate, direct -> direct);
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return getTemplate(templates).getBoundingBox(pos, rotation);
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return StructurePoolElementType.SINGLE;
    }

    @Override
    public String toString() {
        // This prints the bare id, or "direct" for a template given directly; Minecraft prints the
        // template Either as it is.
        return "Single[" + template.map(String::valueOf, direct -> "direct") + "]";
    }
}
