// Stand-in for Minecraft's Fluids: no fluid, water and lava.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {
    }

    public static final Fluid EMPTY = register("empty", new Fluid(Set.of(), false));
    public static final Fluid WATER = register("water", new Fluid(Set.of(FluidTags.WATER), true));
    public static final Fluid LAVA = register("lava", new Fluid(Set.of(FluidTags.LAVA), true));

    private static Fluid register(String id, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }
}
