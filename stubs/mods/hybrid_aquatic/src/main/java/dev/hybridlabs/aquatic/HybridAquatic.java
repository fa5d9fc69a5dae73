// Stand-in for Hybrid Aquatic's mod entry: it registers one fish of the mod's marine catalog, as a plain mob.
package dev.hybridlabs.aquatic;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("hybrid_aquatic")
public final class HybridAquatic {
    /** A fish with no behaviour of its own. */
    public static final class Fish extends Mob {
        public Fish(EntityType<Fish> type, Level level) {
            super(type, level);
        }
    }

    public HybridAquatic(IEventBus bus) {
        bus.addListener((RegisterEvent event) -> event.register(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("hybrid_aquatic", "tuna"),
                () -> new EntityType<>(Fish::new, MobCategory.WATER_CREATURE, 0.9F, 0.6F)));
    }
}
