// Stand-in for Immersive Aircraft's aircraft entity, which AircraftRiderWatchMixin matches by name: a vehicle for one
// rider, with no flight of its own.
package immersive_aircraft.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AircraftEntity extends Entity {
    public AircraftEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level);
    }
}
