/*
 * Reads a single pool element's template field, which holds either a ResourceLocation naming the
 * template or a loaded StructureTemplate; callers must check which side is present.
 */
package garsavex.mixin;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SinglePoolElement.class)
public interface SinglePoolElementLocationAccessor {
    @Accessor("template") Either<ResourceLocation, StructureTemplate> garsavex$getLocation();
}
