// Stand-in for Minecraft's TerrainProvider: the overworld terrain offset as a spline over continentalness,
// erosion and folded ridges. The shape is a small plain one (low seas, coasts just above sea level, hills
// where erosion is low and ridges are high), stored in the game's raw form, which is 0.50375 above the
// offset a density function adds.
package net.minecraft.data.worldgen;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.ToFloatFunction;

public final class TerrainProvider {
    private static final float RAW = 0.50375F;

    private TerrainProvider() {
    }

    public static <C, I extends ToFloatFunction<C>> CubicSpline<C, I> overworldOffset(I continents, I erosion,
            I ridges, boolean amplified) {
        float hills = amplified ? 2.0F : 1.0F;
        return CubicSpline.<C, I>builder(continents)
                .addPoint(-1.1F, RAW - 0.22F)
                .addPoint(-0.19F, RAW - 0.12F)
                .addPoint(-0.11F, RAW + 0.0F, 0.2F)
                .addPoint(0.03F, landByErosion(erosion, ridges, 0.01F, 0.5F * hills))
                .addPoint(0.3F, landByErosion(erosion, ridges, 0.06F, hills))
                .addPoint(1.0F, landByErosion(erosion, ridges, 0.12F, hills))
                .build();
    }

    private static <C, I extends ToFloatFunction<C>> CubicSpline<C, I> landByErosion(I erosion, I ridges,
            float base, float hills) {
        return CubicSpline.<C, I>builder(erosion)
                .addPoint(-1.0F, byRidges(ridges, base + 0.1F * hills, 0.35F * hills))
                .addPoint(-0.4F, byRidges(ridges, base + 0.05F * hills, 0.15F * hills))
                .addPoint(0.2F, byRidges(ridges, base, 0.05F * hills))
                .addPoint(0.8F, RAW + base - 0.02F)
                .addPoint(1.0F, RAW + base - 0.04F)
                .build();
    }

    private static <C, I extends ToFloatFunction<C>> CubicSpline<C, I> byRidges(I ridges, float base, float rise) {
        return CubicSpline.<C, I>builder(ridges)
                .addPoint(-1.0F, RAW + base - 0.5F * rise)
                .addPoint(0.0F, RAW + base, 0.5F * rise)
                .addPoint(1.0F, RAW + base + rise)
                .build();
    }
}
