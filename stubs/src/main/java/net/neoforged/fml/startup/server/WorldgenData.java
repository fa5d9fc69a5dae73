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
import net.minecraft.data.worldgen.VillagePools;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The worldgen registries, in dependency order: the game's own entries that the mod names (the three
 * dimension types, the biomes {@link Biomes} lists, the Nether's biome preset, the village pools,
 * the Nether's and End's noise settings), then, from
 * {@code data/<namespace>/<registry>/} under each mod root, noise settings, structures, structure
 * sets, world presets and NeoForge's biome modifiers, each with its tags ({@code data/<namespace>/tags/<registry>/}).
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
        types.register(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("the_nether")),
                new DimensionType(8, 0, 256, 128));
        types.register(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("the_end")),
                new DimensionType(0, 256, 256));
        registries.add(types.freeze());
        Registry<Biome> biomes = biomes();
        registries.add(biomes);
        registries.add(netherBiomes(biomes));
        registries.add(VillagePools.bootstrap());
        load(registries, roots, Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC, Map.of(
                ResourceLocation.withDefaultNamespace("nether"), floor(new NoiseSettings(0, 128, 1, 2), 32, Blocks.LAVA, 32),
                ResourceLocation.withDefaultNamespace("end"), floor(new NoiseSettings(0, 128, 2, 1), 64, Blocks.AIR, 0)));
        load(registries, roots, Registries.STRUCTURE, Structure.DIRECT_CODEC, Map.of());
        load(registries, roots, Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, Map.of());
        load(registries, roots, Registries.WORLD_PRESET, WorldPreset.DIRECT_CODEC, Map.of());
        load(registries, roots, NeoForgeRegistries.Keys.BIOME_MODIFIERS, BiomeModifier.DIRECT_CODEC, Map.of());
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    /** The Nether's multi_noise preset: nether wastes alone (the Nether's other biomes are not stood in). */
    private static Registry<MultiNoiseBiomeSourceParameterList> netherBiomes(Registry<Biome> biomes) {
        MappedRegistry<MultiNoiseBiomeSourceParameterList> lists = new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        Climate.Parameter zero = Climate.Parameter.point(0);
        lists.register(ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, ResourceLocation.withDefaultNamespace("nether")),
                new MultiNoiseBiomeSourceParameterList(List.of(new MultiNoiseBiomeSource.Entry(new Climate.ParameterPoint(
                        zero, zero, zero, zero, zero, zero, 0), biomes.getHolderOrThrow(Biomes.NETHER_WASTES)))));
        return lists.freeze();
    }

    /**
     * The Nether's or End's noise settings in their plainest form: stone below a flat floor, the fluid
     * in the open below sea level, no caves, veins or aquifers.
     */
    private static NoiseGeneratorSettings floor(NoiseSettings shape, int floor, Block fluid, int seaLevel) {
        DensityFunction zero = DensityFunctions.zero();
        DensityFunction ground = DensityFunctions.yClampedGradient(floor - 1, floor + 1, 1, -1);
        BlockState stone = Blocks.STONE.defaultBlockState();
        return new NoiseGeneratorSettings(shape, stone, fluid.defaultBlockState(), new NoiseRouter(zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, ground, ground, zero, zero, zero), SurfaceRules.state(stone), List.of(),
                seaLevel, false, false, false, false);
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
            // Every biome is built with the same values here, whatever its key, whereas each of
            // the game's biomes has its own climate and effects; only the trees below differ
            // between them.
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

    /** The game's own entries (made in code), then the roots' files. */
    private static <T> void load(List<Registry<?>> registries, List<Path> roots, ResourceKey<? extends Registry<T>> key, Codec<T> codec,
            Map<ResourceLocation, T> game) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(registries));
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        game.forEach((id, value) -> registry.register(ResourceKey.create(key, id), value));
        // A registry outside the game's namespace has its files under the namespace too (neoforge/biome_modifier).
        String folder = (key.location().getNamespace().equals("minecraft") ? "" : key.location().getNamespace() + "/")
                + key.location().getPath();
        files(roots, folder, (id, json) -> registry.register(ResourceKey.create(key, id), codec.parse(ops, json)
                .getOrThrow(message -> new IllegalStateException("Failed to load " + folder + " " + id + ": " + message))));
        Map<ResourceLocation, Set<TagKey<T>>> tags = new HashMap<>();
        files(roots, "tags/" + folder, (tag, json) -> {
            // Each entry must be a plain id of an entry loaded into this registry, or the load
            // throws; unlike the game's tag loader, this does not handle #tag references, entries
            // given as objects with an optional flag, or the replace field.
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
