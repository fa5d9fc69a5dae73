/*
 * Narrows the candidate list inside the target's spawn-time variant selection. The first stored
 * list local is replaced with the entries that the spawn-context filter accepts for the given
 * world and position. The rest of that method then chooses only among the filtered entries.
 */
package garsavex.mixin.wildlife;

import garsavex.wildlife.NaturalistSpawnContext;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Restricts the variant candidates Naturalist chooses from at spawn to those that are
 * geographically eligible at the spawn position.
 */
@Pseudo
@Mixin(targets = "com/crispytwig/naturalist/world/entity/variant/MobVariantUtil", remap = false)
public abstract class NaturalistVariantSelectionMixin {
    /**
     * STORE with ordinal 0 hooks the first local of this list type right after it is assigned. The
     * handler's trailing parameters capture the target method's arguments. require = 2 makes
     * loading fail unless two injection points match.
     */
    @ModifyVariable(method = "selectVariantForSpawn", at = @At("STORE"), ordinal = 0,
            remap = false, require = 2)
    private static <T> List<Holder.Reference<T>> garsavex$eligibleVariants(
            List<Holder.Reference<T>> entries, ServerLevelAccessor world, BlockPos pos,
            ResourceKey<?> variantRegistry) {
        // The returned list replaces the local, so any entry the filter drops can never be chosen
        // later in the method.
        return NaturalistSpawnContext.filterVariants(entries, world, pos);
    }
}
