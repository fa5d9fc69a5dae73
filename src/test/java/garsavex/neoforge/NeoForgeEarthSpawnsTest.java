package garsavex.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.TestEarth;
import garsavex.compat.EarthIntegrationSettings;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;
import garsavex.wildlife.NaturalistSpawnContext;
import garsavex.wildlife.NaturalistVariantView;
import garsavex.worldgen.EarthBiomeSource;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.fml.startup.InGame;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** Natural spawns in an Earth overworld, through the NeoForge hooks the game's spawner calls. */
class NeoForgeEarthSpawnsTest {
    @Test
    void naturalistRangesAndVariantsActOnNaturalSpawns() throws Throwable {
        InGame.run(NeoForgeEarthSpawnsTest.class, "naturalist");
    }

    @Test
    void hybridAquaticSpeciesSpawnOnlyInTheirHabitat() throws Throwable {
        InGame.run(NeoForgeEarthSpawnsTest.class, "aquatic");
    }

    /** A Naturalist animal: its spawn setup picks from its one variant through the filter, as Naturalist's does. */
    static final class Deer extends Mob implements NaturalistVariantView {
        List<?> variants;

        Deer(EntityType<Deer> type, Level level) {
            super(type, level);
        }

        @Override
        public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                SpawnGroupData data) {
            variants = NaturalistSpawnContext.filterVariants(List.of(Holder.Reference.createStandAlone(ResourceKey.create(
                    ResourceKey.createRegistryKey(ID), ResourceLocation.parse(garsavex$getWildlifeVariant())), "")),
                    level, blockPosition());
            return data;
        }

        @Override
        public String garsavex$getWildlifeVariant() {
            return "naturalist:deer";
        }
    }

    static final ResourceLocation ID = ResourceLocation.parse("naturalist:variants");

    static void naturalist() throws Exception {
        ServerLevel level = earth("naturalist", "2.0.7", TestEarth.source(TestEarth.shipped()).withNaturalistPolicy(true));
        EntityType<Deer> deer = type("naturalist:deer", Deer::new);
        EntityType<?> alligator = type("naturalist:alligator", null);
        BlockPos ohio = at(40, -83), florida = at(30, -85), france = at(46, 2);
        // Choosing a type goes by range alone; spawning also needs the habitat (an alligator's water bank).
        var pool = WeightedRandomList.create(new SpawnerData(deer, 1, 1, 1), new SpawnerData(alligator, 1, 1, 1));
        assertEquals(List.of(deer), NeoForge.EVENT_BUS.post(new LevelEvent.PotentialSpawns(level, MobCategory.CREATURE,
                ohio, pool)).getSpawnerDataList().stream().map(data -> data.type).toList());
        assertFalse(placement(alligator, level, florida));
        assertTrue(placement(deer, level, ohio));
        // A variant outside its range is no choice when the animal is set up.
        Deer animal = new Deer(deer, level);
        animal.moveTo(france.getX(), 70, france.getZ(), 0, 0);
        EventHooks.finalizeMobSpawn(animal, level, new DifficultyInstance(1), MobSpawnType.NATURAL, null);
        assertEquals(List.of(), animal.variants);
    }

    static void aquatic() throws Exception {
        ServerLevel level = earth("hybrid_aquatic", "1.7.4", TestEarth.source(TestEarth.shipped())
                .withIntegrations(new EarthIntegrationSettings(2, false, true, false, false, false)));
        // Tuna live in the ocean: a dry inland spot is no habitat for them.
        assertFalse(placement(type("hybrid_aquatic:tuna", null), level, at(40, -83)));
        assertTrue(placement(type("minecraft:cow", null), level, at(40, -83)));
    }

    static boolean placement(EntityType<?> type, ServerLevel level, BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(type, level, MobSpawnType.NATURAL, pos,
                RandomSource.create(1), true)).getPlacementCheckResult();
    }

    static BlockPos at(double latitude, double longitude) {
        BlockCoordinate block = EarthGeoData.require(TestEarth.shipped()).mapper().geoToBlock(latitude, longitude);
        return new BlockPos(block.blockX(), 70, block.blockZ());
    }

    static <T extends Mob> EntityType<T> type(String id, EntityType.EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id),
                new EntityType<>(factory, MobCategory.CREATURE, 1, 1));
    }

    /** The mod constructed with one other mod installed, and an Earth overworld of the given source. */
    static ServerLevel earth(String modId, String version, EarthBiomeSource source) throws Exception {
        FMLPaths.loadAbsolutePaths(Files.createTempDirectory("garsavex"));
        LoadingModList.of(List.of(new ModFileInfo(new ModFile(FMLPaths.GAMEDIR.get()), List.of(new ModInfo(modId, version)))));
        new NeoForgeEarth(BusBuilder.builder().build());
        MinecraftServer server = new MinecraftServer(new LayeredRegistryAccess<>(List.of(RegistryLayer.values()),
                new RegistryAccess.ImmutableRegistryAccess(List.of())), null, FMLPaths.GAMEDIR.get());
        return new ServerLevel(server, new PrimaryLevelData("world", new WorldOptions(1L, false, false)), Level.OVERWORLD,
                TestEarth.overworld(source), 1L);
    }
}
