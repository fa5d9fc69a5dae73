// Stand-in for Minecraft's DimensionType: a dimension's height range and coordinate scale (other traits of
// the JSON are ignored).
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public record DimensionType(double coordinateScale, int minY, int height, int logicalHeight) {
    /**
     * Any ints are taken here; the game rejects a min_y or height not a multiple of 16, or a
     * logical height above the height.
     */
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(1.0E-5, 3.0E7).optionalFieldOf("coordinate_scale", 1.0).forGetter(DimensionType::coordinateScale),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height),
            Codec.INT.fieldOf("logical_height").forGetter(DimensionType::logicalHeight)).apply(i, DimensionType::new));
    public static final Codec<Holder<DimensionType>> CODEC = RegistryFileCodec.create(Registries.DIMENSION_TYPE, DIRECT_CODEC);

    public DimensionType(int minY, int height, int logicalHeight) {
        this(1.0, minY, height, logicalHeight);
    }

    /** How far one block of the first dimension carries in the second: 8 from the Nether to the overworld. */
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }
}
