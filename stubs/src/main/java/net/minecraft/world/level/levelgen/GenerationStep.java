// Stand-in for Minecraft's GenerationStep: the feature decoration step the shipped structures name.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

public final class GenerationStep {
    private GenerationStep() {
    }

    public enum Decoration implements StringRepresentable {
        /**
         * Only one step here; the game's enum has eleven decoration steps.
         */
        SURFACE_STRUCTURES("surface_structures");

        public static final Codec<Decoration> CODEC = StringRepresentable.fromEnum(Decoration::values);
        private final String name;

        Decoration(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
