// Stand-in for Minecraft's LootTable: one roll picks one of the candidates its entries expand to.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

public class LootTable {
    private final List<LootPoolEntryContainer> entries;
    private ResourceLocation lootTableId;

    public LootTable(List<LootPoolEntryContainer> entries) {
        this.entries = List.copyOf(entries);
    }

    /** The id the table was loaded under (NeoForge); null for an unnamed table. */
    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        LootContext context = new LootContext(params, RandomSource.create());
        List<LootPoolEntry> candidates = new ArrayList<>();
        for (LootPoolEntryContainer entry : entries) entry.expand(context, candidates::add);
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        if (!candidates.isEmpty()) {
            candidates.get(context.getRandom().nextInt(candidates.size())).createItemStack(items::add, context);
        }
        return items;
    }
}
