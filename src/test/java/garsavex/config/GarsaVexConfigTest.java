/*
 * Checks GarsaVexConfig.CODEC on JSON built around six required fields: a full config round-trips
 * through encoding and decoding, and bad input is refused, either as an error result or as an
 * exception thrown out of parsing.
 */
package garsavex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class GarsaVexConfigTest {
    private static final String ID = "a".repeat(64);

    private static JsonObject config(String extra) {
        // extra is appended after the last required field, so it starts with its own comma.
        return JsonParser.parseString("{\"dataset_id\":\"" + ID + "\",\"scale\":326.0,\"sea_level\":63,"
                + "\"geographic_influence\":1.0,\"coastal_blend_blocks\":8.0,\"vanilla_detail_strength\":0.5"
                + extra + "}").getAsJsonObject();
    }

    @Test
    void wholeConfigDecodesAndEncodesBack() {
        // Fills the optional fields as well, with a different repeated letter for each
        // 64-character id.
        JsonObject json = config(",\"biome_version\":11,\"coast_version\":3,\"environment_id\":\"" + "b".repeat(64)
                + "\",\"mountain_id\":\"" + "c".repeat(64) + "\",\"climate\":{\"dataset_id\":\"" + "d".repeat(64)
                + "\",\"reference_month\":7},\"ecosystem_id\":\"" + "e".repeat(64) + "\",\"hydrology_id\":\""
                + "f".repeat(64) + "\",\"survival_version\":2,\"hydrology_version\":2,\"wrap_policy\":1");
        GarsaVexConfig decoded = GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        assertEquals(326.0, decoded.scale());
        assertEquals(2, decoded.hydrologyVersion());
        assertEquals(1, decoded.wrapPolicy());
        assertEquals(7, decoded.climate().referenceMonth());
        var encoded = GarsaVexConfig.CODEC.encodeStart(JsonOps.INSTANCE, decoded).getOrThrow();
        // Equality after a second parse shows that the encoding keeps every value the record
        // compares.
        assertEquals(decoded, GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow());
        // wrap_policy 1 is written back out rather than dropped.
        assertTrue(encoded.getAsJsonObject().has("wrap_policy"));
    }

    @Test
    void badValuesAndBrokenVersionGatesAreRefused() {
        // biome_version 15 comes back as an error result whose message names the field.
        var outOfRange = GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, config(",\"biome_version\":15"));
        assertTrue(outOfRange.error().orElseThrow().message().contains("biome_version"));
        // A config with only scale is refused as an error result rather than an exception.
        assertTrue(GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"scale\":326.0}")).isError());
        // Unlike the cases above, biome_version 11 with an environment_id but without the other
        // fields of the full config throws out of parse instead of returning an error.
        assertThrows(IllegalArgumentException.class, () -> GarsaVexConfig.CODEC.parse(JsonOps.INSTANCE,
                config(",\"biome_version\":11,\"environment_id\":\"" + "b".repeat(64) + "\"")));
    }
}
