// Stand-in for Minecraft's Entity: position, rotation, motion, bounding box, riding and removal.
// Nothing ticks or moves on its own.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float fallDistance;
    private RemovalReason removalReason;
    private UUID uuid = UUID.randomUUID();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel server ? server.getServer() : null;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    /** The type's box, centred on the feet position. */
    public AABB getBoundingBox() {
        return type.getSpawnAABB(x, y, z);
    }

    /**
     * Moves to another position, in this level or another server level; riders are left behind.
     * Coordinates that are not finite refuse the move.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || isRemoved()) return false;
        // In the real game riders move along within a level, and another level gets a new copy of
        // the entity; this stub ejects riders and moves this object.
        ejectPassengers();
        this.level = level;
        // The real method clamps the pitch to -90..90 first; this stub keeps it as given.
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // The real game dismounts only for killed or discarded removals; here every reason does.
        stopRiding();
        ejectPassengers();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    /** Every passenger, and their passengers in turn. */
    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            passenger.getIndirectPassengers().forEach(all::add);
        }
        return all;
    }

    /** The first passenger controls the vehicle. */
    public Entity getControllingPassenger() {
        // The real base class returns null, leaving control to subclasses such as Boat; this stub
        // gives any entity's first passenger.
        return passengers.isEmpty() ? null : passengers.getFirst();
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    /**
     * Fails for a removed entity or vehicle, for riding oneself or one's own rider, and, unless
     * forced, when the vehicle takes no more passengers.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || isRemoved() || vehicle.isRemoved() || vehicle.getRootVehicle() == this
                || !force && !vehicle.canAddPassenger(this)) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    /** Puts a passenger on top of this entity's box. */
    public void positionRider(Entity passenger) {
        if (passengers.contains(passenger)) {
            passenger.setPos(x, getBoundingBox().maxY, z);
        }
    }
}
