/*
 * Applies the same exterior water rule as the world-generation region to live Level.setBlock
 * calls. It acts only on server levels, and the policy is resolved once per level instance on its
 * first server-side write. A rejected write returns false before vanilla changes anything.
 */
package garsavex.mixin;

import garsavex.worldgen.ExteriorOceanGeneration;
import garsavex.worldgen.boundary.ExteriorOceanPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class ExteriorOceanWorldMixin {
    @Unique private ExteriorOceanPolicy garsavex$exterior;
    @Unique private boolean garsavex$checked;

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void garsavex$keepExteriorWater(BlockPos pos, BlockState state, int flags, int maxUpdateDepth,
                                            CallbackInfoReturnable<Boolean> result) {
        // Client levels return here. They never resolve a policy, and their writes are never
        // cancelled.
        if (!((Object)this instanceof ServerLevel world)) return;
        // The flag records that the lookup happened, so a null policy is not looked up again on
        // every write.
        if (!this.garsavex$checked) {
            this.garsavex$exterior = ExteriorOceanGeneration.policy(world);
            this.garsavex$checked = true;
        }
        if (!ExteriorOceanGeneration.permits(this.garsavex$exterior, pos.getX(), pos.getY(), pos.getZ(), state))
            result.setReturnValue(false);
    }
}
