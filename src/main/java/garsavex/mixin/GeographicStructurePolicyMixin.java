/*
 * Wraps Structure.findValidGenerationPoint in two checks from GeographicStructurePolicy: one
 * before the search, on the chunk context alone, and one after it, on the position the structure
 * chose. Either refusal makes the method return an empty Optional, which the game reads as no
 * start for this structure in that chunk.
 */
package garsavex.mixin;

import garsavex.worldgen.structures.GeographicStructurePolicy;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the geographic structure policy to the starts a structure finds. */
@Mixin(Structure.class)
public abstract class GeographicStructurePolicyMixin {
    /** A chunk the policy refuses is not searched at all. */
    @Inject(
            method = "findValidGenerationPoint(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationContext;)Ljava/util/Optional;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void garsavex$candidate(Structure.GenerationContext context,
                                    CallbackInfoReturnable<Optional<Structure.GenerationStub>> callback) {
        // Setting a return value on a cancellable HEAD callback skips the structure's own search
        // entirely, so a refused chunk costs no placement work.
        if (!GeographicStructurePolicy.allowsCandidate((Structure) (Object) this, context)) {
            callback.setReturnValue(Optional.empty());
        }
    }

    /** The position the structure picked must also pass the policy. */
    @Inject(
            method = "findValidGenerationPoint(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationContext;)Ljava/util/Optional;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void garsavex$position(Structure.GenerationContext context,
                                   CallbackInfoReturnable<Optional<Structure.GenerationStub>> callback) {
        // At RETURN the callback holds the value the structure's own search produced.
        Optional<Structure.GenerationStub> stub = callback.getReturnValue();
        // An empty result is left as it is; only a found stub is tested, so the policy is never
        // asked about a missing position.
        if (stub.isPresent() && !GeographicStructurePolicy.allowsNativePosition(
                (Structure) (Object) this, context, stub.get().position())) {
            callback.setReturnValue(Optional.empty());
        }
    }
}
