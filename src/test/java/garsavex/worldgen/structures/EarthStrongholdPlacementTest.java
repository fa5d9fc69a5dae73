/*
 * Parses an Earth config at 1:543 and checks the stronghold placement built from it. Spacing and
 * separation must come from the survival policy. A candidate chunk is accepted exactly when its
 * centre is fully covered by data and lies inside the map inset by 144. Every pair of accepted
 * starts must be more than the separation apart.
 */
package garsavex.worldgen.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthSurvivalPolicy;
import garsavex.worldgen.boundary.GeographicBounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import org.junit.jupiter.api.Test;

class EarthStrongholdPlacementTest {
    static final String COAST = "a56c6e81a83cefc5280856e63306d3ae81e1b9fb51f786c0b14189d6b70fcd71";

    @Test
    void strongholdsAreSpacedBySurvivalPolicyInsideTheInsetMap() {
        // getOrThrow makes a config that fails to parse fail the test at once.
        GarsaVexConfig config = GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"dataset_id\":\"" + COAST + "\",\"scale\":543,\"sea_level\":63,\"geographic_influence\":1,"
                + "\"coastal_blend_blocks\":16,\"vanilla_detail_strength\":1,\"survival_version\":2}")).getOrThrow();
        EarthStrongholdPlacement placement = new EarthStrongholdPlacement(config);
        int spacing = EarthSurvivalPolicy.strongholdSpacing(543);
        assertEquals(spacing, placement.spacing());
        // Separation is a quarter of the spacing, but never below 8. A spacing of 40 gives 10, and
        // a spacing of 20 gives 8.
        assertEquals(Math.max(8, spacing / 4), placement.separation());
        EarthGeoData data = EarthGeoData.require(config);
        // inset returns an Optional, and orElseThrow fails if the map cannot be shrunk by 144.
        GeographicBounds inset = GeographicBounds.fromData(data).inset(144).orElseThrow();
        // The state uses the same seed, 99, as the candidate lookups below.
        ChunkGeneratorStructureState state = ChunkGeneratorStructureState.createForFlat(null, 99L, null, List.of());
        List<ChunkPos> starts = new ArrayList<>();
        int outside = 0;
        // Walks a grid of 60 by 28 cells, sampling one point per spacing step, so each cell's
        // candidate chunk is visited once.
        for (int cz = -14; cz < 14; cz++) {
            for (int cx = -30; cx < 30; cx++) {
                ChunkPos start = placement.getPotentialStructureChunk(99L, cx * spacing, cz * spacing);
                // Block centre of the chunk: the chunk coordinate times 16 plus 8.5. Chunk x 3
                // gives 56.5.
                double x = start.x * 16 + 8.5, z = start.z * 16 + 8.5;
                boolean inside = data.coverage(x, z) == 1.0 && inset.containsPoint(x, z);
                // Acceptance must match coverage of exactly 1.0 together with the inset, in both
                // directions.
                assertEquals(inside, placement.isStructureChunk(state, start.x, start.z));
                // The chunk next to a candidate is never a start, so only the cell's own candidate
                // chunk can be accepted.
                assertFalse(placement.isStructureChunk(state, start.x + 1, start.z));
                if (inside) starts.add(start);
                else outside++;
            }
        }
        // At least 100 accepted and some rejected, so both branches run; the message shows the two
        // counts.
        assertTrue(starts.size() > 100 && outside > 0, starts.size() + " / " + outside);
        // Compares every pair by chessboard distance; a pair counts only when its members differ,
        // so a start is never compared with itself.
        for (ChunkPos a : starts) for (ChunkPos b : starts)
            assertTrue(a.equals(b) || a.getChessboardDistance(b) > placement.separation());
    }
}
