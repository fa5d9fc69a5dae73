// Stand-in for Minecraft's RandomSpreadType: how a start is offset inside its spacing cell.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum RandomSpreadType implements StringRepresentable {
    /**
     * Only linear here; Minecraft also has triangular, averaging two draws.
     */
    LINEAR("linear");

    public static final Codec<RandomSpreadType> CODEC = StringRepresentable.fromEnum(RandomSpreadType::values);
    private final String id;

    RandomSpreadType(String id) {
        this.id = id;
    }

    /** A uniform draw below limit. */
    public int evaluate(RandomSource random, int limit) {
        return random.nextInt(limit);
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
