// Stand-in for Minecraft's WorldDimensions: a world's dimensions by key.
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public WorldDimensions {
        dimensions = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(dimensions));
    }

    public ChunkGenerator overworld() {
        LevelStem stem = dimensions.get(LevelStem.OVERWORLD);
        if (stem == null) throw new IllegalStateException("Overworld settings missing");
        return stem.generator();
    }

    public Optional<LevelStem> get(ResourceKey<LevelStem> key) {
        return Optional.ofNullable(dimensions.get(key));
    }

    /** The dimensions as a registry, keeping existing stems this world does not name. */
    public Complete bake(net.minecraft.core.Registry<LevelStem> existing) {
        net.minecraft.core.MappedRegistry<LevelStem> baked = new net.minecraft.core.MappedRegistry<>(Registries.LEVEL_STEM);
        dimensions.forEach(baked::register);
        existing.holders().filter(holder -> !dimensions.containsKey(holder.key()))
                .forEach(holder -> baked.register(holder.key(), holder.value()));
        return new Complete(baked.freeze());
    }

    public record Complete(net.minecraft.core.Registry<LevelStem> dimensions) {
    }

    /**
     * The registries argument is ignored here, and a missing overworld throws; Minecraft instead
     * takes the overworld dimension type from the registries when no overworld stem exists.
     */
    public WorldDimensions replaceOverworldGenerator(HolderLookup.Provider registries, ChunkGenerator generator) {
        LevelStem old = dimensions.get(LevelStem.OVERWORLD);
        if (old == null) throw new IllegalStateException("Overworld settings missing");
        Map<ResourceKey<LevelStem>, LevelStem> replaced = new LinkedHashMap<>(dimensions);
        replaced.put(LevelStem.OVERWORLD, new LevelStem(old.type(), generator));
        return new WorldDimensions(replaced);
    }
}
