/*
 * Loads the default wildlife range index and checks its four decisions for entity ids at a
 * latitude and longitude. The decisions are: allowed inside a shipped range, out of range outside
 * it, unmapped for ids with no range, and disabled for one that is switched off. It also reads a
 * species' habitat name. The second argument is null in every call.
 */
package garsavex.wildlife;

import static org.junit.jupiter.api.Assertions.assertEquals;

import garsavex.wildlife.WildlifeRangeIndex.Decision;

import org.junit.jupiter.api.Test;

class WildlifeRangeIndexTest {
    @Test
    void answersInsideAndOutsideAShippedRange() throws Exception {
        WildlifeRangeIndex index = WildlifeRangeIndex.loadDefault();
        // Alligators live in the south-eastern United States, not in France.
        assertEquals(Decision.ALLOWED, index.test("naturalist:alligator", null, 30.0, -85.0));
        assertEquals(Decision.OUT_OF_RANGE, index.test("naturalist:alligator", null, 46.0, 2.0));
        // habitat returns the range's habitat name as a plain string.
        assertEquals("freshwater_bank", index.habitat("naturalist:alligator", null));
        // Longitudes fold: 275 east is 85 west.
        assertEquals(Decision.ALLOWED, index.test("naturalist:alligator", null, 30.0, 275.0));
        // An id the index knows but has no range for, and an id it does not know at all, both read
        // UNMAPPED.
        assertEquals(Decision.UNMAPPED, index.test("naturalist:firefly", null, 30.0, -85.0));
        // The snail is switched off, so its decision is DISABLED rather than ALLOWED or
        // OUT_OF_RANGE.
        assertEquals(Decision.DISABLED, index.test("naturalist:snail", null, 30.0, -85.0));
        assertEquals(Decision.UNMAPPED, index.test("naturalist:unknown", null, 30.0, -85.0));
    }
}
