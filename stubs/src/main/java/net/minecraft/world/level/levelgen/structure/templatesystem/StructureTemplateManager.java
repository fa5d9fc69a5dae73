// Stand-in for Minecraft's StructureTemplateManager: templates by id, kept once created or loaded.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(templates.get(id));
    }

    /** The known template, or a new empty one remembered under id. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        return templates.computeIfAbsent(id, ignored -> new StructureTemplate());
    }

    /** Remembers the template saved as tag under id. */
    public StructureTemplate readStructure(ResourceLocation id, CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(tag);
        templates.put(id, template);
        return template;
    }
}
