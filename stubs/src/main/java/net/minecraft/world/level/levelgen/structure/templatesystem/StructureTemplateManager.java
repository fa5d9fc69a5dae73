// Stand-in for Minecraft's StructureTemplateManager: templates by id, kept once created or loaded; the
// game's own (its village templates) are read when first asked for.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.data.worldgen.VillagePools;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    /** The known template, or the game's own under id, read once. */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        // This reads only templates that VillagePools supplies; Minecraft also searches data packs
        // and saved structure files.
        return Optional.ofNullable(templates.computeIfAbsent(id, key -> VillagePools.template(key)
                .map(StructureTemplateManager::load).orElse(null)));
    }

    /** The known or the game's template, or a new empty one remembered under id. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        return get(id).orElseGet(() -> templates.computeIfAbsent(id, ignored -> new StructureTemplate()));
    }

    private static StructureTemplate load(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(tag);
        return template;
    }
}
