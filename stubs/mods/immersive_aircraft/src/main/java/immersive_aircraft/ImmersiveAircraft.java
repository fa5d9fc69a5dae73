// Stand-in for Immersive Aircraft's mod entry: it registers one aircraft a player can ride.
package immersive_aircraft;

import immersive_aircraft.entity.AircraftEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("immersive_aircraft")
public final class ImmersiveAircraft {
    public ImmersiveAircraft(IEventBus bus) {
        bus.addListener((RegisterEvent event) -> event.register(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("immersive_aircraft", "aircraft"),
                () -> new EntityType<>(AircraftEntity::new, MobCategory.MISC, 2.0F, 1.5F)));
    }
}
