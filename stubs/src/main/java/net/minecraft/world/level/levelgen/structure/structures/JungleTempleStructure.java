// Stand-in for Minecraft's JungleTempleStructure: the vanilla structure type the mod tests for; no
// vanilla structure content is stood in for, so it generates nothing of its own.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * This class is abstract here, unlike Minecraft's concrete structure, so it can never be built.
 */
public abstract class JungleTempleStructure extends Structure {
    protected JungleTempleStructure(StructureSettings settings) {
        super(settings);
    }
}
