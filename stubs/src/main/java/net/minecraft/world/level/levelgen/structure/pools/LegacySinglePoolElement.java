// Stand-in for Minecraft's LegacySinglePoolElement: a single template element of the older kind.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

public class LegacySinglePoolElement extends SinglePoolElement {
    public static final MapCodec<LegacySinglePoolElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("location").forGetter(e -> e.template.left().orElseThrow()),
            PROCESSORS.optionalFieldOf("processors", new com.google.gson.JsonPrimitive("minecraft:empty"))
                    .forGetter(e -> e.processors),
            StructurePoolElement.<LegacySinglePoolElement>projectionCodec(),
            LiquidSettings.CODEC.optionalFieldOf("override_liquid_settings").forGetter(e -> e.overrideLiquidSettings))
            .apply(i, (location, processors, projection, liquid) ->
                    new LegacySinglePoolElement(Either.left(location), processors, projection, liquid)));

    protected LegacySinglePoolElement(Either<ResourceLocation, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> template,
            com.google.gson.JsonElement processors, StructureTemplatePool.Projection projection,
            Optional<LiquidSettings> overrideLiquidSettings) {
        super(template, processors, projection, overrideLiquidSettings);
    }

    LegacySinglePoolElement(ResourceLocation location, Optional<LiquidSettings> overrideLiquidSettings,
            StructureTemplatePool.Projection projection) {
        super(location, overrideLiquidSettings, projection);
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return StructurePoolElementType.LEGACY;
    }

    @Override
    public String toString() {
        // This prints the bare id, or "direct" for a direct template, rather than the whole Either
        // as Minecraft does.
        return "LegacySingle[" + template.map(String::valueOf, direct -> "direct") + "]";
    }
}
