// Stand-in for Naturalist's mod entry: it registers the animals the mod's wildlife catalog names, as plain mobs.
package com.crispytwig.naturalist;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("naturalist")
public final class Naturalist {
    /** An animal with no behaviour of its own. */
    public static final class Animal extends Mob {
        public Animal(EntityType<Animal> type, Level level) {
            super(type, level);
        }
    }

    private static final Map<String, MobCategory> ANIMALS = Map.of("bear", MobCategory.CREATURE, "alligator",
            MobCategory.CREATURE, "deer", MobCategory.CREATURE, "ant", MobCategory.CREATURE, "firefly", MobCategory.AMBIENT,
            "snail", MobCategory.CREATURE);

    public Naturalist(IEventBus bus) {
        // Every animal here gets the same 0.9 by 1.3 box and no behaviour; in Naturalist each
        // species has its own size and AI.
        bus.addListener((RegisterEvent event) -> ANIMALS.forEach((name, category) -> event.register(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("naturalist", name), () -> new EntityType<>(Animal::new, category, 0.9F, 1.3F))));
    }
}
