// Stand-in for Minecraft's ItemStack: a stack of an item; nothing here reads what it holds.
package net.minecraft.world.item;

public final class ItemStack {
    /**
     * The item is dropped here; Minecraft's stack keeps it with count one.
     */
    public ItemStack(Item item) {
    }
}
