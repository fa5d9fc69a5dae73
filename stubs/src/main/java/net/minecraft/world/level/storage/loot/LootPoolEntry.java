// Stand-in for Minecraft's LootPoolEntry: one candidate of a roll, making its item stack.
package net.minecraft.world.level.storage.loot;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

public interface LootPoolEntry {
    void createItemStack(Consumer<ItemStack> output, LootContext context);
}
