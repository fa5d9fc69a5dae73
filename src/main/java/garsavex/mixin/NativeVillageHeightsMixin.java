/*
 * Lets NativeVillageHeights override NoiseBasedChunkGenerator.getBaseHeight. The helper receives
 * the generator, the noise state, the height accessor, the column and the heightmap type, and
 * returns either a height or null.
 */
package garsavex.mixin;

import garsavex.worldgen.structures.NativeVillageHeights;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Inside a capital planning scope, worldgen heights come from the scope's noise-only heightmaps. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NativeVillageHeightsMixin {
    @Inject(
            method = "getBaseHeight(IILnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/world/level/LevelHeightAccessor;Lnet/minecraft/world/level/levelgen/RandomState;)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void garsavex$scopedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor world,
                                       RandomState noise, CallbackInfoReturnable<Integer> callback) {
        Integer height = NativeVillageHeights.scopedHeight((NoiseBasedChunkGenerator) (Object) this,
                noise, world, x, z, type);
        // Null means no override, so the generator's own height computation runs as usual; any
        // other value cancels the method and becomes its result.
        if (height != null) callback.setReturnValue(height);
    }
}
