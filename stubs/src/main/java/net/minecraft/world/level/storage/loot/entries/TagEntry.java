// Stand-in for Minecraft's TagEntry: every item of an item tag, either one candidate per item
// (expanded) or a single candidate that gives them all.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPoolEntry;

public class TagEntry implements LootPoolEntryContainer {
    private final TagKey<Item> tag;
    private final boolean expand;

    public TagEntry(TagKey<Item> tag, boolean expand) {
        this.tag = tag;
        this.expand = expand;
    }

    @Override
    public boolean expand(LootContext context, Consumer<LootPoolEntry> output) {
        if (expand) return expandTag(context, output);
        output.accept((items, ignored) -> BuiltInRegistries.ITEM.getTagOrEmpty(tag)
                .forEach(holder -> items.accept(new ItemStack(holder.value()))));
        return true;
    }

    private boolean expandTag(LootContext context, Consumer<LootPoolEntry> output) {
        boolean any = false;
        for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            output.accept((items, ignored) -> items.accept(new ItemStack(holder.value())));
            any = true;
        }
        return any;
    }
}
