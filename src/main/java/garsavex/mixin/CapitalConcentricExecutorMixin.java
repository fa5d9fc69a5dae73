/*
 * Caches and inlines the concentric ring computation for structure placement. The HEAD hook
 * answers from the cache when it can, which skips the vanilla computation. The redirect picks the
 * executor that vanilla hands its ring work to. The RETURN hook stores the result only if the
 * returned future has already completed normally. That is the case when the inline executor ran
 * the work on the calling thread. If the background executor was used and the future is still
 * pending at return, nothing is stored.
 */
package garsavex.mixin;

import garsavex.worldgen.structures.NativeConcentricCache;
import garsavex.worldgen.structures.NativeVillageHeights;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While Earth planning queries are active, concentric ring placement runs inline
 * instead of on Util.backgroundExecutor; otherwise planning stays parallel.
 * Completed ring positions are cached per placement.
 */
@Mixin(ChunkGeneratorStructureState.class)
public abstract class CapitalConcentricExecutorMixin {
    /** Returns previously computed ring positions for the same placement, if cached. */
    @Inject(
            method = "generateRingPositions(Lnet/minecraft/core/Holder;Lnet/minecraft/world/level/levelgen/structure/placement/ConcentricRingsStructurePlacement;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void garsavex$cachedRings(Holder<StructureSet> structureSet,
                                      ConcentricRingsStructurePlacement placement,
                                      CallbackInfoReturnable<CompletableFuture<List<ChunkPos>>> callback) {
        // The cast through Object is needed because the mixin class is not a subtype of the target
        // at compile time. The key is this structure state together with the placement, and a null
        // result lets the vanilla body run.
        List<ChunkPos> cached = NativeConcentricCache.get((ChunkGeneratorStructureState) (Object) this,
                placement);
        // Wrapping the list in an already completed future gives callers that join or chain on it
        // the positions at once.
        if (cached != null) callback.setReturnValue(CompletableFuture.completedFuture(cached));
    }

    @Inject(
            method = "generateRingPositions(Lnet/minecraft/core/Holder;Lnet/minecraft/world/level/levelgen/structure/placement/ConcentricRingsStructurePlacement;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("RETURN")
    )
    private void garsavex$rememberRings(Holder<StructureSet> structureSet,
                                        ConcentricRingsStructurePlacement placement,
                                        CallbackInfoReturnable<CompletableFuture<List<ChunkPos>>> callback) {
        // isDone keeps join from blocking on work still running elsewhere. The exceptional check
        // keeps join from throwing a CompletionException for a failed computation.
        CompletableFuture<List<ChunkPos>> ready = callback.getReturnValue();
        if (ready.isDone() && !ready.isCompletedExceptionally()) {
            NativeConcentricCache.put((ChunkGeneratorStructureState) (Object) this, placement,
                    ready.join());
        }
    }

    /**
     * execute runs each task on the submitting thread before it returns. Work submitted through it
     * is therefore finished when the submitting call returns. The lifecycle methods do nothing: it
     * never reports being shut down or terminated, and awaitTermination answers false.
     */
    private static final ExecutorService garsavex$INLINE = new AbstractExecutorService() {
        @Override public void shutdown() {}
        @Override public List<Runnable> shutdownNow() { return List.of(); }
        @Override public boolean isShutdown() { return false; }
        @Override public boolean isTerminated() { return false; }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return false; }
        @Override public void execute(Runnable command) { command.run(); }
    };

    @Redirect(
            method = "generateRingPositions(Lnet/minecraft/core/Holder;Lnet/minecraft/world/level/levelgen/structure/placement/ConcentricRingsStructurePlacement;)Ljava/util/concurrent/CompletableFuture;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/Util;backgroundExecutor()Ljava/util/concurrent/ExecutorService;")
    )
    private ExecutorService garsavex$planningExecutor() {
        // The executor is chosen on every call, so the same placement can run inline during one
        // query and in parallel at another time.
        return NativeVillageHeights.planningQueriesActive()
                ? garsavex$INLINE
                : Util.backgroundExecutor();
    }
}
