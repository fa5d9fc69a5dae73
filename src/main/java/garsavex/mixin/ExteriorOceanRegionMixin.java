/*
 * Cancels WorldGenRegion.setBlock writes that ExteriorOceanGeneration.permits rejects. The region
 * reports false, as if placement had failed, and changes nothing. The policy is looked up from the
 * region's ServerLevel on the first write and kept for the region's lifetime.
 */
package garsavex.mixin;

import garsavex.worldgen.ExteriorOceanGeneration;
import garsavex.worldgen.boundary.ExteriorOceanPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class ExteriorOceanRegionMixin {
    @Shadow @Final private ServerLevel level;
    /**
     * The separate checked flag lets a null policy be cached as well, so the lookup runs at most
     * once per region.
     */
    @Unique private ExteriorOceanPolicy garsavex$exterior;
    @Unique private boolean garsavex$checked;

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void garsavex$keepExteriorWater(BlockPos pos, BlockState state, int flags, int maxUpdateDepth,
                                            CallbackInfoReturnable<Boolean> result) {
        if (!this.garsavex$checked) {
            this.garsavex$exterior = ExteriorOceanGeneration.policy(this.level);
            this.garsavex$checked = true;
        }
        // The cached policy is passed as is, even if null. Only a rejection cancels the write; a
        // permitted write continues into vanilla setBlock.
        if (!ExteriorOceanGeneration.permits(this.garsavex$exterior, pos.getX(), pos.getY(), pos.getZ(), state))
            result.setReturnValue(false);
    }
}
