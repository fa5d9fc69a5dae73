/*
 * Checks the capital data loaded by id. Each shipped capital must lie inside its own country's
 * boundary and outside other countries, and an id whose payload fails its hash check must be
 * refused. The regional catalogue, the structure-region lookups and the urban size radii must also
 * read the shipped files. The around helper turns each point into a small box, so every boundary
 * check is a rectangle containment test.
 */
package garsavex.worldgen.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

class CapitalDatasetTest {
    static final String CAPITALS = "16699076e982c0861c62cc879181914565120c16e15a4fe985264a0ed15b1375";
    static final String REGIONAL = "701bb20d0679ffa64e12d8bb105d2b6abe06d7c07a2d71327a438aff400a606b";

    /**
     * Builds a box 0.05 degrees each way around the point, with longitude as x and latitude as y,
     * and asks whether the boundary holds all of it. A point on or just past a border therefore
     * counts as outside. For example, lat 51.5 and lon -0.13 give the box from (-0.18, 51.45) to
     * (-0.08, 51.55).
     */
    private static boolean around(CountryBoundary boundary, double lat, double lon) {
        return boundary.containsRectangle(lon - 0.05, lat - 0.05, lon + 0.05, lat + 0.05);
    }

    @Test
    void shippedCapitalsLieInsideTheirOwnCountry() {
        CapitalDataset dataset = CapitalDataset.require(CAPITALS);
        // The shipped list has 22 entries, the same count that the run tests find in the capitals
        // status line.
        assertEquals(22, dataset.capitals().size());
        for (CapitalLocation capital : dataset.capitals()) {
            assertTrue(around(dataset.country(capital.country_code()), capital.latitude(), capital.longitude()),
                    capital.id());
        }
        // getFirst relies on capitals() keeping the dataset's order, with the Australian capital
        // first.
        CapitalLocation canberra = dataset.capitals().getFirst();
        assertEquals("AUS/canberra", canberra.id());
        CountryBoundary australia = dataset.country("AUS");
        // These negative cases stop a boundary that accepts every box from passing: two points far
        // from the country, and the capital's own point tested against another country.
        assertFalse(around(australia, 51.5, -0.13));
        assertFalse(around(australia, -30.0, 100.0));
        assertFalse(around(dataset.country("FRA"), canberra.latitude(), canberra.longitude()));
    }

    @Test
    void payloadMustHashToItsId() {
        // require must throw IllegalStateException, rather than return a dataset, when no payload
        // hashes to the requested id.
        assertThrows(IllegalStateException.class, () -> CapitalDataset.require("0".repeat(64)));
    }

    @Test
    void regionalCatalogPoliciesAndSizesReadTheShippedFiles() {
        RegionalCapitalDataset regional = RegionalCapitalDataset.require(REGIONAL);
        // Every regional entry's boundary must enclose its own capital, looked up through
        // boundary(entry).
        assertEquals(3, regional.entries().size());
        for (RegionalCapitalDataset.Entry entry : regional.entries()) {
            assertTrue(around(regional.boundary(entry), entry.capital().latitude(), entry.capital().longitude()),
                    entry.regionId());
        }
        // The first entry's boundary must reject this point, so a boundary covering everything
        // cannot pass.
        assertFalse(around(regional.boundary(regional.entries().getFirst()), 39.74, -104.99));
        assertTrue(GeographicStructureRegions.supportsCountryDataset(CAPITALS));
        // Region names take both forms: a country code here, and a group name such as
        // sub_saharan_africa below.
        assertTrue(GeographicStructureRegions.knownRegion("EGY"));
        // Rectangle arguments run west, south, east, north, matching the order of
        // containsRectangle above: 31.1 to 31.3 east and 29.9 to 30.1 north.
        var cairo = new GeographicStructureRegions.Rectangle(31.1, 29.9, 31.3, 30.1);
        assertTrue(GeographicStructureRegions.contains(CAPITALS, java.util.List.of("EGY"), cairo));
        assertFalse(GeographicStructureRegions.contains(CAPITALS, java.util.List.of("sub_saharan_africa"), cairo));
        // An unknown capital id yields an empty OptionalInt, not a default radius.
        assertEquals(OptionalInt.empty(), CapitalUrbanSize.radius("XXX/none", 326, VillageFootprintPolicy.atScale(326)));
        assertTrue(CapitalUrbanSize.radius("FRA/paris", 326, VillageFootprintPolicy.atScale(326)).getAsInt() >= 40);
    }
}
