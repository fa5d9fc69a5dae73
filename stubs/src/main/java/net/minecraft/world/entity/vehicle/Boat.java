// Stand-in for Minecraft's Boat: a vehicle for two, of a wood type.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.level.Level;

public class Boat extends Entity implements VariantHolder<Boat.Type> {
    private Type type = Type.OAK;

    public enum Type {
        OAK,
        SPRUCE,
        BIRCH,
        JUNGLE,
        ACACIA,
        CHERRY,
        DARK_OAK,
        MANGROVE,
        BAMBOO
    }

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public Boat(Level level, double x, double y, double z) {
        this(EntityType.BOAT, level);
        setPos(x, y, z);
    }

    @Override
    public Type getVariant() {
        return type;
    }

    @Override
    public void setVariant(Type variant) {
        type = variant;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // The real boat also refuses riders while its eyes are under water.
        return getPassengers().size() < 2;
    }
}
