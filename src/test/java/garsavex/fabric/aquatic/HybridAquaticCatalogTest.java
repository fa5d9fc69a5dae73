/*
 * Checks profiles from HybridAquaticCatalog.load(): trout variants are matched by latitude,
 * longitude and the habitats present, and the clownfish range reaches across longitude 180.
 */
package garsavex.fabric.aquatic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavex.fabric.aquatic.HybridAquaticCatalog.Habitat;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class HybridAquaticCatalogTest {
    private static final EnumSet<Habitat> RIVER = EnumSet.of(Habitat.RIVER);

    @Test
    void choosesTheVariantByPlace() {
        // matchesVariant takes the serialized name, the constant name, latitude, longitude and the
        // set of habitats present.
        HybridAquaticCatalog.Profile trout = HybridAquaticCatalog.load().profile("trout");
        assertTrue(trout.hasSpecificVariants());
        // Rainbow trout in a Colorado river, brown trout in a French one.
        assertTrue(trout.matchesVariant("rainbow", "RAINBOW", 40.0, -106.0, RIVER));
        assertFalse(trout.matchesVariant("brown", "BROWN", 40.0, -106.0, RIVER));
        assertTrue(trout.matchesVariant("brown", "BROWN", 46.0, 2.0, RIVER));
        assertFalse(trout.matchesVariant("rainbow", "RAINBOW", 46.0, 2.0, RIVER));
        // An unknown serialized name falls back to the constant name; only the habitats found count.
        assertTrue(trout.matchesVariant("river_rainbow", "rainbow", 40.0, -106.0, RIVER));
        // Same place and variant as the first match, but with only ocean habitat present, and it
        // is refused.
        assertFalse(trout.matchesVariant("rainbow", "RAINBOW", 40.0, -106.0, EnumSet.of(Habitat.OCEAN)));
    }

    @Test
    void crossesTheAntimeridian() {
        HybridAquaticCatalog.Profile clownfish = HybridAquaticCatalog.load().profile("clownfish");
        // 170 east and 170 west both match while 30 west does not, so the range spans the
        // antimeridian rather than the longitudes between the two.
        assertTrue(clownfish.matchesAny(0.0, 170.0, EnumSet.of(Habitat.OCEAN)));
        assertTrue(clownfish.matchesAny(0.0, -170.0, EnumSet.of(Habitat.OCEAN)));
        assertFalse(clownfish.matchesAny(0.0, -30.0, EnumSet.of(Habitat.OCEAN)));
    }
}
