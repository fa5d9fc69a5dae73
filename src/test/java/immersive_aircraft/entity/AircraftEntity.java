// Test fixture named as Immersive Aircraft's entity class, which AircraftRiderWatchMixin matches by name;
// it counts the times its rider is placed on it.
package immersive_aircraft.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AircraftEntity extends Entity {
    public int riderPlacements;

    public AircraftEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void positionRider(Entity passenger) {
        riderPlacements++;
        super.positionRider(passenger);
    }
}
