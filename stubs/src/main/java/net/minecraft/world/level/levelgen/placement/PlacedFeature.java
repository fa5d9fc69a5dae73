// Stand-in for Minecraft's PlacedFeature: a configured feature with the modifiers that place it.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfiguredFeature.CODEC.fieldOf("feature").forGetter(PlacedFeature::feature),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::placement))
            .apply(i, PlacedFeature::new));
    public static final Codec<Holder<PlacedFeature>> CODEC = RegistryFileCodec.create(Registries.PLACED_FEATURE, DIRECT_CODEC);

    /** Runs the modifiers in turn from origin, then places the feature at every position they give. */
    public boolean place(net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos origin) {
        PlacementContext context = new PlacementContext(level);
        java.util.stream.Stream<net.minecraft.core.BlockPos> positions = java.util.stream.Stream.of(origin);
        for (PlacementModifier modifier : placement)
            positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        boolean placed = false;
        // All modifier draws happen before any placement draw here. The game places each position
        // as the stream yields it, so its random sequence differs when several positions result.
        for (net.minecraft.core.BlockPos pos : positions.toList())
            placed |= feature.value().place(level, generator, random, pos);
        return placed;
    }

    @Override
    public String toString() {
        return "Placed " + feature;
    }
}
