/*
 * Lets Naturalist's variant selection know which entity type is being spawned, so the species
 * chosen can be limited to those allowed at the spawn position. initialize runs the spawn
 * finalizer with the mob's type stored in a thread-local. filterVariants reads that type and drops
 * variants the policy refuses, and permitsVariant rechecks a mob's chosen variant afterwards.
 * Outside initialize the thread-local is unset, and filtering passes every entry through.
 */
package garsavex.wildlife;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

public final class NaturalistSpawnContext {

    private static final ThreadLocal<EntityType<?>>
        INITIALIZING_TYPE = new ThreadLocal<>();

    private NaturalistSpawnContext() {}

    public static SpawnGroupData initialize(
        Mob mob,
        ServerLevelAccessor world,
        DifficultyInstance difficulty,
        MobSpawnType reason,
        SpawnGroupData data
    ) {
        return initialize(
            mob,
            world,
            () -> mob.finalizeSpawn(
                world,
                difficulty,
                reason,
                data
            )
        );
    }

    public static SpawnGroupData initialize(
        Mob mob,
        ServerLevelAccessor world,
        Supplier<SpawnGroupData> initializer
    ) {
        // Mobs without a variant view, and worlds where the policy is off, run the initializer
        // directly and leave the thread-local untouched.
        if (!(mob instanceof NaturalistVariantView)
            || !GeographicSpawnPolicy.applies(world)) {
            return initializer.get();
        }
        // Saving and restoring the previous type keeps nested initializations correct. An inner
        // spawn hands back to the outer mob's type, and the outermost call clears the thread-local
        // so no type leaks into later work on this thread.
        EntityType<?> previous =
            INITIALIZING_TYPE.get();
        INITIALIZING_TYPE.set(mob.getType());
        try {
            return initializer.get();
        } finally {
            if (previous == null) {
                INITIALIZING_TYPE.remove();
            } else {
                INITIALIZING_TYPE.set(previous);
            }
        }
    }

    public static <T> List<Holder.Reference<T>>
    filterVariants(
        List<Holder.Reference<T>> entries,
        ServerLevelAccessor world,
        BlockPos pos
    ) {
        EntityType<?> type =
            INITIALIZING_TYPE.get();
        if (type == null || entries.isEmpty()) {
            return entries;
        }
        // The result may be empty when no variant's range and habitat fit the position. Entries
        // that pass keep their order.
        return entries.stream()
            .filter(entry ->
                GeographicSpawnPolicy
                    .canSpawnVariant(
                        world,
                        type,
                        entry.key().location(),
                        pos
                    )
            ).toList();
    }

    public static boolean permitsVariant(
        ServerLevelAccessor world,
        Mob mob
    ) {
        if (!(mob instanceof NaturalistVariantView view)
            || !GeographicSpawnPolicy.applies(world)) {
            return true;
        }
        String variantId =
            view.garsavex$getWildlifeVariant();
        // A missing or malformed variant id makes variant null, and the mob is then refused.
        ResourceLocation variant =
            variantId == null
                ? null : ResourceLocation.tryParse(variantId);
        return variant != null
            && GeographicSpawnPolicy.canSpawnVariant(
                world,
                mob.getType(),
                variant,
                mob.blockPosition()
            );
    }
}
