// Stand-in for Minecraft's VariantHolder: an entity with a selectable variant.
package net.minecraft.world.entity;

public interface VariantHolder<T> {
    T getVariant();

    void setVariant(T variant);
}
