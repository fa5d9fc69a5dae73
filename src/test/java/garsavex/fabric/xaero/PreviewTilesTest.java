/*
 * Checks that the shipped overview tile can be regenerated. The earth_543 preset's biome-source
 * config is parsed with GarsaVexConfig.CODEC, and sampling key (0, 0, 0) over the grid's bounds
 * for that key must give exactly the array that loadOverview returns for tile 0. Asking for a tile
 * past the last one returns null.
 */
package garsavex.fabric.xaero;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import garsavex.config.GarsaVexConfig;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PreviewTilesTest {
    @Test
    void makesTheShippedOverviewTileFromTheShippedData() throws Exception {
        GarsaVexConfig config;
        try (var json = new InputStreamReader(PreviewTilesTest.class.getResourceAsStream(
                "/data/garsavex/worldgen/world_preset/earth_543.json"), StandardCharsets.UTF_8)) {
            // getOrThrow fails the test if the preset no longer decodes with the codec.
            config = GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(json).getAsJsonObject()
                    .getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").getAsJsonObject("generator")
                    .getAsJsonObject("biome_source").get("config")).getOrThrow();
        }
        // supports must accept the config before sampling is meaningful.
        assertTrue(PreviewTiles.supports(config));
        PreviewTiles.Key key = new PreviewTiles.Key(0, 0, 0);
        // The bounds come from a Grid built on the same config, so the sample covers exactly the
        // area of the shipped tile.
        int[] sampled = PreviewTiles.sample(config, key, new PreviewTiles.Grid(config).bounds(key));
        // assertArrayEquals compares element by element, so every sampled value must match the
        // shipped tile.
        assertArrayEquals(sampled, PreviewTiles.loadOverview(config, 0));
        // The overview has two tiles; there is no third.
        assertNull(PreviewTiles.loadOverview(config, 2));
    }
}
