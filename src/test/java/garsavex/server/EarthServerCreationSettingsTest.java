/*
 * Parses creation-settings JSON with EarthServerCreationSettings.parse. Known boolean keys are
 * read into accessors, and a key repeated within one object fails with an IOException, whether at
 * the top level or inside a nested object such as geographic_structures.
 */
package garsavex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class EarthServerCreationSettingsTest {
    @Test
    void readsKnownKeys() throws IOException {
        EarthServerCreationSettings settings = EarthServerCreationSettings.parse(
                "{\"capital_villages\":true,\"circumnavigation\":true}");
        // Both flags are set true in the input, so both accessors must report true.
        assertTrue(settings.capitalVillages() && settings.circumnavigation());
    }

    @Test
    void refusesADuplicateKey() {
        IOException failure = assertThrows(IOException.class,
                () -> EarthServerCreationSettings.parse("{\"ordinary_villages\":true,\"ordinary_villages\":false}"));
        // The message is matched exactly: "Duplicate creation setting: " followed by the repeated
        // key.
        assertEquals("Duplicate creation setting: ordinary_villages", failure.getMessage());
        // Duplicates are also refused inside a nested object, but only the exception type is
        // checked there.
        assertThrows(IOException.class, () -> EarthServerCreationSettings.parse(
                "{\"geographic_structures\":{\"enabled\":true,\"enabled\":false}}"));
    }
}
