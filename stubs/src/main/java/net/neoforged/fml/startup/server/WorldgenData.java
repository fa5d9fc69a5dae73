// Stand-in for the game's worldgen registry loading: the few game entries the mod's data names, then the mods' data.
package net.neoforged.fml.startup.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * The worldgen registries, in dependency order: the game's own entries that the mod names (the overworld
 * dimension type, the biomes {@link Biomes} lists, the village town-centre pools), then, from
 * {@code data/<namespace>/<registry>/} under each mod root, noise settings, structures, structure
 * sets and world presets, each with its tags ({@code data/<namespace>/tags/<registry>/}).
 */
final class WorldgenData {
    /** Forests get four trees a chunk, open land one half the time. */
    private static final Set<String> WOODED = Set.of("forest", "birch_forest", "dark_forest", "taiga", "snowy_taiga",
            "old_growth_pine_taiga", "old_growth_spruce_taiga", "jungle", "bamboo_jungle", "swamp", "mangrove_swamp", "grove");
    private static final Set<String> OPEN = Set.of("plains", "sunflower_plains", "meadow", "savanna", "sparse_jungle", "snowy_plains");

    private WorldgenData() {}

    static RegistryAccess.Frozen load(List<Path> roots) {
        List<Registry<?>> registries = new ArrayList<>();
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        types.register(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld")),
                new DimensionType(-64, 384, 384));
        registries.add(types.freeze());
        registries.add(biomes());
        registries.add(townCentres());
        load(registries, roots, Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC);
        load(registries, roots, Registries.STRUCTURE, Structure.DIRECT_CODEC);
        load(registries, roots, Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC);
        load(registries, roots, Registries.WORLD_PRESET, WorldPreset.DIRECT_CODEC);
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    /**
     * The village town-centre pools the mod names (by style), empty with the empty fallback: the stand-in
     * holds no village templates.
     */
    private static Registry<StructureTemplatePool> townCentres() {
        MappedRegistry<StructureTemplatePool> pools = new MappedRegistry<>(Registries.TEMPLATE_POOL);
        ResourceKey<StructureTemplatePool> emptyKey = ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace("empty"));
        Holder<StructureTemplatePool> empty = pools.register(emptyKey, new StructureTemplatePool(Holder.Reference.createStandAlone(emptyKey), List.of()));
        for (String style : List.of("plains", "desert", "savanna", "snowy", "taiga")) {
            pools.register(ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace("village/" + style + "/town_centers")),
                    new StructureTemplatePool(empty, List.of()));
        }
        return pools.freeze();
    }

    @SuppressWarnings("unchecked")
    private static Registry<Biome> biomes() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        for (Field field : Biomes.class.getFields()) {
            ResourceKey<Biome> key;
            try {
                key = (ResourceKey<Biome>) field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            Biome biome = new Biome(true, 0.5F, 0.5F);
            String name = key.location().getPath();
            if (WOODED.contains(name) || OPEN.contains(name)) {
                PlainTrees trees = WOODED.contains(name) ? new PlainTrees(4, 8) : new PlainTrees(1, 4);
                PlacedFeature placed = new PlacedFeature(Holder.direct(new ConfiguredFeature<>(trees, NoneFeatureConfiguration.INSTANCE)), List.of());
                biome.setGenerationSettings(new BiomeGenerationSettings(List.of(HolderSet.direct(Holder.direct(placed)))));
            }
            biomes.register(key, biome);
        }
        return biomes.freeze();
    }

    private static <T> void load(List<Registry<?>> registries, List<Path> roots, ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(registries));
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        String folder = key.location().getPath();
        files(roots, folder, (id, json) -> registry.register(ResourceKey.create(key, id), codec.parse(ops, json)
                .getOrThrow(message -> new IllegalStateException("Failed to load " + folder + " " + id + ": " + message))));
        Map<ResourceLocation, Set<TagKey<T>>> tags = new HashMap<>();
        files(roots, "tags/" + folder, (tag, json) -> {
            for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                ResourceLocation id = ResourceLocation.parse(value.getAsString());
                if (!registry.containsKey(id)) throw new IllegalStateException("Tag " + tag + " names unknown " + folder + " " + id);
                tags.computeIfAbsent(id, k -> new HashSet<>()).add(TagKey.create(key, tag));
            }
        });
        registry.holders().forEach(holder -> holder.bindTags(tags.getOrDefault(holder.key().location(), Set.of())));
        registries.add(registry.freeze());
    }

    /** Each {@code data/<namespace>/<folder>/<path>.json} under the roots, as namespace:path and its JSON. */
    private static void files(List<Path> roots, String folder, BiConsumer<ResourceLocation, JsonElement> action) {
        try {
            for (Path root : roots) {
                Path data = root.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.sorted().toList()) {
                        Path dir = namespace.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> walk = Files.walk(dir)) {
                            for (Path file : walk.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                                String path = dir.relativize(file).toString().replace('\\', '/');
                                action.accept(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                        path.substring(0, path.length() - 5)), JsonParser.parseString(Files.readString(file)));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
