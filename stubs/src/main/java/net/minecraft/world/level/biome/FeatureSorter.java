// Stand-in for Minecraft's FeatureSorter: per decoration step, the features of all given biomes in
// first-seen order, each with its index in that step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
    private FeatureSorter() {
    }

    /**
     * The retry flag is ignored, and no order across biomes is checked. The game sorts features so
     * that each biome's order holds and reports a cycle, but here each step keeps the order in
     * which features are first met.
     */
    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> biomes,
            Function<T, List<HolderSet<PlacedFeature>>> features, boolean retry) {
        List<Map<PlacedFeature, Integer>> steps = new ArrayList<>();
        for (T biome : biomes) {
            List<HolderSet<PlacedFeature>> perStep = features.apply(biome);
            for (int step = 0; step < perStep.size(); step++) {
                while (steps.size() <= step) steps.add(new LinkedHashMap<>());
                Map<PlacedFeature, Integer> indexed = steps.get(step);
                for (Holder<PlacedFeature> feature : perStep.get(step)) indexed.putIfAbsent(feature.value(), indexed.size());
            }
        }
        List<StepFeatureData> result = new ArrayList<>();
        for (Map<PlacedFeature, Integer> indexed : steps) {
            Map<PlacedFeature, Integer> copy = Map.copyOf(indexed);
            result.add(new StepFeatureData(List.copyOf(indexed.keySet()), feature -> copy.getOrDefault(feature, -1)));
        }
        return result;
    }

    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }
}
