/*
 * Narrows the items that a fishing roll can draw from the aquatic mod's fish tags to those
 * catchable where the bobber lies. The wrap catches the registry tag lookup inside
 * TagEntry.expandTag and lets it run. Only for rolls driven by a hook on the small, medium or
 * large fish tags, it looks up a location through HybridAquaticPolicy.fishingLocation and keeps
 * the entries whose item id canCatch accepts for that location.
 */
package garsavex.fabric.aquatic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import garsavex.fabric.aquatic.HybridAquaticPolicy;

import java.util.Optional;
import java.util.stream.StreamSupport;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.TagEntry;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TagEntry.class)
public abstract class HybridAquaticFishingMixin {
    @WrapOperation(method = "expandTag(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)Z", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/core/DefaultedRegistry;getTagOrEmpty(Lnet/minecraft/tags/TagKey;)Ljava/lang/Iterable;"
    ))
    private Iterable<Holder<Item>> garsavex$filterFishBeforeLootRoll(
            DefaultedRegistry<Item> items,
            TagKey<Item> tag,
            Operation<Iterable<Holder<Item>>> original,
            LootContext loot
    ) {
        Iterable<Holder<Item>> choices = original.call(items, tag);
        // Tags from other namespaces, and rolls whose THIS_ENTITY is absent or not a FishingHook,
        // get the lookup result untouched.
        if (!"hybrid_aquatic".equals(tag.location().getNamespace())
                || !(loot.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof FishingHook bobber)) {
            return choices;
        }

        String path = tag.location().getPath();
        if (!path.equals("small_fish")
                && !path.equals("medium_fish")
                && !path.equals("large_fish")) {
            return choices;
        }

        Optional<HybridAquaticPolicy.FishingLocation> location =
                HybridAquaticPolicy.fishingLocation(loot.getLevel(), bobber.blockPosition());
        // When no fishing location is found for the bobber's block position, nothing is filtered.
        if (location.isEmpty()) {
            return choices;
        }

        // The result is a new list holding only the accepted entries: for example, a tag of three
        // items with one rejected yields two. If every entry is rejected, the list is empty.
        return StreamSupport.stream(choices.spliterator(), false)
                .filter(entry -> HybridAquaticPolicy.canCatch(
                        items.getKey(entry.value()),
                        location.get()
                ))
                .toList();
    }
}
