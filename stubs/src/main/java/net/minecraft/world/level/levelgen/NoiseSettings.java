// Stand-in for Minecraft's NoiseSettings: the generated height range and the size of a noise cell.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.<NoiseSettings>create(i -> i.group(
            Codec.intRange(-2032, 2031).fieldOf("min_y").forGetter(NoiseSettings::minY),
            Codec.intRange(0, 4064).fieldOf("height").forGetter(NoiseSettings::height),
            Codec.intRange(1, 4).fieldOf("size_horizontal").forGetter(NoiseSettings::noiseSizeHorizontal),
            Codec.intRange(1, 4).fieldOf("size_vertical").forGetter(NoiseSettings::noiseSizeVertical))
            .apply(i, NoiseSettings::new)).validate(NoiseSettings::check);

    private static DataResult<NoiseSettings> check(NoiseSettings settings) {
        if (settings.minY() % 16 != 0) return DataResult.error(() -> "min_y has to be a multiple of 16");
        if (settings.height() % 16 != 0) return DataResult.error(() -> "height has to be a multiple of 16");
        // No check that min_y plus height stays within the build limit, which the game's
        // NoiseSettings also rejects.
        return DataResult.success(settings);
    }

    /** The part of this range inside the level's height range, rounded in to whole cells. */
    public NoiseSettings clampToHeightAccessor(net.minecraft.world.level.LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinBuildHeight());
        int max = Math.min(minY + height, level.getMaxBuildHeight());
        int cell = getCellHeight();
        min = Math.floorDiv(min + cell - 1, cell) * cell;
        max = Math.floorDiv(max, cell) * cell;
        return new NoiseSettings(min, Math.max(0, max - min), noiseSizeHorizontal, noiseSizeVertical);
    }

    /** Cell sizes in blocks: four blocks per noise unit. */
    public int getCellHeight() {
        return noiseSizeVertical * 4;
    }

    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }
}
