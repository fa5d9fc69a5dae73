/*
 * Accessor onto the surface-rule context that returns the chunk being surfaced, and its
 * RandomState under the name garsavex$noiseConfig.
 */
package garsavex.mixin;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Narrow access to vanilla's surface-rule context.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/SurfaceRules$Context")
public interface SurfaceRuleContextAccessor {
    @Accessor("chunk")
    ChunkAccess garsavex$chunk();

    @Accessor("randomState")
    RandomState garsavex$noiseConfig();
}
