/*
 * Reads the biome-source config from the shipped earth_543 world preset, decodes it through
 * XaeroPreviewProfile as a client would receive it, and asks a PreviewTiles.Grid which pieces a
 * view rectangle needs. A wide view must plan only the two overview tiles, both loadable, and no
 * fine pieces. A narrow eastern view must plan the eastern overview tile first, followed by finer
 * pieces that reach the view's edges.
 */
package garsavex.fabric.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import garsavex.compat.xaero.XaeroPreviewProfile;
import garsavex.config.GarsaVexConfig;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What XaeroPreviewHooks.draw asks for a view; its GL calls need a real client, so the plan is checked here. */
class PreviewPlanTest {
    @Test
    void aReceivedProfilePlansTheTilesOfAView() throws Exception {
        String json;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/data/garsavex/worldgen/world_preset/earth_543.json"),
                StandardCharsets.UTF_8)) {
            // Walks dimensions, minecraft:overworld, generator and biome_source down to config,
            // and keeps that object as JSON text because XaeroPreviewProfile is built from a
            // string.
            json = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld")
                    .getAsJsonObject("generator").getAsJsonObject("biome_source").get("config").toString();
        }
        GarsaVexConfig profile = new XaeroPreviewProfile(json).decode();
        PreviewTiles.Grid grid = new PreviewTiles.Grid(profile);
        // 40,000 blocks across: only the packaged overview, both of its tiles, each shipped.
        PreviewTiles.Plan far = grid.visible(new PreviewTiles.Rectangle(-20_000, -10_000, 20_000, 10_000));
        // The coarse pieces must come back in this exact order, so the plan's ordering is part of
        // what is checked.
        assertEquals(List.of(new PreviewTiles.Key(0, 0, 0), new PreviewTiles.Key(0, 1, 0)),
                far.coarse().stream().map(PreviewTiles.Piece::key).toList());
        // At this width no fine pieces are planned at all.
        assertEquals(List.of(), far.fine());
        // loadOverview takes the x of each key; a null result means that tile is not shipped.
        for (PreviewTiles.Piece piece : far.coarse()) assertNotNull(PreviewTiles.loadOverview(profile, piece.key().x()));
        // 2,000 blocks across, east of the centre: sampled tiles over the eastern overview tile, covering the view.
        PreviewTiles.Plan near = grid.visible(new PreviewTiles.Rectangle(1000, -1000, 3000, 1000));
        // The view spans x 1000 to 3000, entirely east of 0, so the covering overview tile must be
        // the eastern one and must come first.
        assertEquals(new PreviewTiles.Key(0, 1, 0), near.coarse().getFirst().key());
        // Every coarse piece after the first must be above level 0, so only one overview tile
        // underlies this view.
        assertTrue(near.coarse().stream().skip(1).allMatch(piece -> piece.key().level() > 0));
        assertTrue(near.fine().stream().allMatch(piece -> piece.key().level() > 0));
        // The smallest west edge and the largest south edge across the fine pieces measure how far
        // they reach.
        double west = near.fine().stream().mapToDouble(piece -> piece.bounds().west()).min().orElseThrow();
        double south = near.fine().stream().mapToDouble(piece -> piece.bounds().south()).max().orElseThrow();
        // The fine pieces must reach at least x 1000 on the west and 1000 on the south, which is
        // the extent of the view rectangle.
        assertTrue(west <= 1000 && south >= 1000);
    }
}
