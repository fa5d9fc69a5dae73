/*
 * Runs the native capital planner for each chunk at the start of ChunkGenerator.createStructures,
 * before any structure start is searched. It rebuilds a structure generation context for the chunk
 * from the registries, the generator's biome source, the random state, the templates, the level
 * seed and the chunk position, and hands it to NaturalVillagePlanner.prepareChunk.
 */
package garsavex.mixin;

import garsavex.worldgen.structures.NaturalVillagePlanner;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plans the native capital groups near a chunk before its structure starts are made, so the
 * capital placement finds the sites planned for it.
 */
@Mixin(ChunkGenerator.class)
public abstract class CapitalChunkPlanningMixin {
    @Inject(
            method = "createStructures(Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/level/chunk/ChunkGeneratorStructureState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;)V",
            at = @At("HEAD")
    )
    private void garsavex$prepareCapitals(RegistryAccess registries, ChunkGeneratorStructureState state,
                                          StructureManager structures, ChunkAccess chunk,
                                          StructureTemplateManager templates, CallbackInfo ci) {
        // At runtime the mixin instance is the target generator; the cast through Object is only
        // there to satisfy the compiler.
        ChunkGenerator generator = (ChunkGenerator) (Object) this;
        // The biome predicate accepts every biome, so the context filters nothing by biome itself
        // and any such check is left to the planner.
        NaturalVillagePlanner.prepareChunk(new Structure.GenerationContext(registries, generator,
                generator.getBiomeSource(), state.randomState(), templates, state.getLevelSeed(),
                chunk.getPos(), chunk, biome -> true));
    }
}
