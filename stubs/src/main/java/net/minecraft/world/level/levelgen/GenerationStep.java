// Stand-in for Minecraft's GenerationStep: the feature decoration steps and carving steps, in order.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

public final class GenerationStep {
    private GenerationStep() {
    }

    public enum Decoration implements StringRepresentable {
        RAW_GENERATION("raw_generation"), LAKES("lakes"), LOCAL_MODIFICATIONS("local_modifications"),
        UNDERGROUND_STRUCTURES("underground_structures"), SURFACE_STRUCTURES("surface_structures"),
        STRONGHOLDS("strongholds"), UNDERGROUND_ORES("underground_ores"), UNDERGROUND_DECORATION("underground_decoration"),
        FLUID_SPRINGS("fluid_springs"), VEGETAL_DECORATION("vegetal_decoration"), TOP_LAYER_MODIFICATION("top_layer_modification");

        public static final Codec<Decoration> CODEC = StringRepresentable.fromEnum(Decoration::values);
        private final String name;

        Decoration(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public enum Carving implements StringRepresentable {
        AIR("air"), LIQUID("liquid");

        public static final Codec<Carving> CODEC = StringRepresentable.fromEnum(Carving::values);
        private final String name;

        Carving(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
