// Stand-in for Minecraft's Item: an item kind, registered by id in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Item {
}
