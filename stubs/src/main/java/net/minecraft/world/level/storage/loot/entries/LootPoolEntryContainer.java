// Stand-in for Minecraft's LootPoolEntryContainer: a table entry that expands into candidates.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPoolEntry;

public interface LootPoolEntryContainer {
    /** Adds this entry's candidates; false when it adds none. */
    boolean expand(LootContext context, Consumer<LootPoolEntry> output);
}
