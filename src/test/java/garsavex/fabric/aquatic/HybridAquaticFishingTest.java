/*
 * Builds a test server and an Earth overworld with integration settings switched on, then places a
 * bobber on the North Atlantic surface and checks HybridAquaticPolicy the same way the fishing
 * filter uses it. First, fishingLocation turns the level and the bobber position into a location
 * carrying habitats. Then canCatch judges each item id against that location. The chunk under the
 * bobber is generated to FULL before the location is asked for.
 */
package garsavex.fabric.aquatic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.TestEarth;
import garsavex.compat.EarthIntegrationSettings;
import garsavex.geo.BlockCoordinate;
import garsavex.geo.EarthGeoData;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.Test;

/** The fishing filter HybridAquaticFishingMixin puts on Hybrid Aquatic's fish tags, called as it calls it. */
class HybridAquaticFishingTest {
    @Test
    void aBobberInTheOceanCatchesOnlyTheFishOfThatSea() throws Exception {
        // The server gets a registry access with no registries, no level data, and a fresh
        // temporary directory, which is enough for a level to be built on it.
        MinecraftServer server = new MinecraftServer(new LayeredRegistryAccess<>(List.of(RegistryLayer.values()),
                new RegistryAccess.ImmutableRegistryAccess(List.of())), null, Files.createTempDirectory("garsavex"));
        // The level uses seed 1 and an overworld generator from the shipped Earth source with
        // integration settings applied, so the Hybrid Aquatic behaviour is in play.
        ServerLevel level = new ServerLevel(server, new PrimaryLevelData("world", new WorldOptions(1L, false, false)),
                Level.OVERWORLD, TestEarth.overworld(TestEarth.source(TestEarth.shipped())
                        .withIntegrations(new EarthIntegrationSettings(2, false, true, false, false, false))), 1L);
        // The North Atlantic, with the bobber on the water's surface.
        BlockCoordinate atlantic = EarthGeoData.require(TestEarth.shipped()).mapper().geoToBlock(45, -30);
        // The mapper's block coordinates give the column and the height is set directly.
        BlockPos bobber = new BlockPos(atlantic.blockX(), 63, atlantic.blockZ());
        // Shifting right by 4 turns block coordinates into chunk coordinates, and the true flag
        // forces the chunk to load at FULL status.
        level.getChunkSource().getChunk(bobber.getX() >> 4, bobber.getZ() >> 4, ChunkStatus.FULL, true);
        // orElseThrow fails the test if no fishing location is found at the bobber.
        var location = HybridAquaticPolicy.fishingLocation(level, bobber).orElseThrow();
        // In the filter below, bare names get the hybrid_aquatic namespace, so "tuna" is tested as
        // hybrid_aquatic:tuna, while "minecraft:cod" is parsed as written. Because filter keeps
        // input order, the expected list is ["tuna", "minecraft:cod"].
        assertTrue(location.habitats().contains(HybridAquaticCatalog.Habitat.OCEAN));
        // A river fish, and an ocean fish of the Indo-Pacific, are not caught there; other mods' items are.
        assertEquals(List.of("tuna", "minecraft:cod"), List.of("tuna", "trout", "clownfish", "minecraft:cod")
                .stream().filter(fish -> HybridAquaticPolicy.canCatch(ResourceLocation.parse(fish.contains(":") ? fish
                        : "hybrid_aquatic:" + fish), location)).toList());
        // A bobber out of the water is no fishing spot: the tags are left whole.
        assertTrue(HybridAquaticPolicy.fishingLocation(level, bobber.above(40)).isEmpty());
    }
}
