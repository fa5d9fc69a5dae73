// Stand-in for Minecraft's StructurePieceSerializationContext: what saving and loading pieces can reach.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Minecraft's record also holds a ResourceManager first.
 */
public record StructurePieceSerializationContext(RegistryAccess registryAccess,
        StructureTemplateManager structureTemplateManager) {
}
