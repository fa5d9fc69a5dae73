// Stand-in for Minecraft's EntityType: an entity kind with its spawn group and box size, registered
// by id in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {
    public static final EntityType<Boat> BOAT = register("boat", Boat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6F, 1.8F);

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, MobCategory category,
            float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id),
                new EntityType<>(factory, category, width, height));
    }

    public MobCategory getCategory() {
        return category;
    }

    /** Null for a type that cannot be created in a level this way (players). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** The box of this type standing with its feet centred at the point. */
    public AABB getSpawnAABB(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity_type" : id.toString();
    }
}
