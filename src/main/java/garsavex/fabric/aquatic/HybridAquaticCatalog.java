/*
 * Loads two bundled CSV catalogs of wild aquatic entities into immutable profiles of
 * habitat-tagged latitude/longitude boxes, then answers whether a point lies in one of them. load
 * reads each resource, addRows validates rows and groups them by entity and then by variant, and
 * each group becomes a Profile that also indexes its boxes by habitat. Entities listed in SPECIAL
 * are refused as CSV rows. Callers fetch a Profile with profile and query it with matchesAny or
 * matchesVariant.
 */
package garsavex.fabric.aquatic;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HybridAquaticCatalog {
    enum Purpose { ENCOUNTER, ENCOUNTER_MINION, PROJECTILE, VEHICLE }

    enum Habitat {
        OCEAN, RIVER, LAKE, INLAND_SEA, LAND, ESTUARY,
        COASTAL_LAND, FRESHWATER_BANK, FRESHWATER_CAVE, CAPTIVE_ONLY
    }

    private static final List<String> HEADER = List.of(
        "entity", "variant", "habitat", "south", "north", "west", "east",
        "taxon", "confidence", "source", "notes"
    );

    /**
     * Keys here may not appear as entity IDs in the CSVs; addRows rejects any row that names one.
     */
    static final Map<String, Purpose> SPECIAL = Map.of(
        "beakling", Purpose.ENCOUNTER_MINION,
        "karcinogen", Purpose.ENCOUNTER_MINION,
        "karcinoma", Purpose.ENCOUNTER_MINION,
        "karkinos", Purpose.ENCOUNTER,
        "shell_beast", Purpose.ENCOUNTER,
        "cavitation_bubble", Purpose.PROJECTILE,
        "depth_charge", Purpose.PROJECTILE,
        "small_tnt", Purpose.PROJECTILE,
        "starfish_projectile", Purpose.PROJECTILE,
        "argonaut", Purpose.VEHICLE
    );

    private final Map<String, Profile> profiles;

    private HybridAquaticCatalog(Map<String, Profile> profiles) {
        // Map.copyOf does not keep the LinkedHashMap order, so entities() iterates in no defined
        // order.
        this.profiles = Map.copyOf(profiles);
    }

    static HybridAquaticCatalog load() {
        Map<String, Map<String, List<Range>>> byEntity = new LinkedHashMap<>();
        // Both files feed one map, so an entity or variant listed in both gets ranges from each,
        // with marine rows first in each list.
        for (String name : List.of("marine.csv", "freshwater.csv")) {
            String path = "/garsavex/compat/hybrid-aquatic/" + name;
            try (InputStream stream = HybridAquaticCatalog.class.getResourceAsStream(path)) {
                // A missing resource stops the whole load instead of leaving a partial catalog.
                if (stream == null) throw new IllegalStateException("Missing Hybrid Aquatic catalog " + path);
                addRows(byEntity, new String(stream.readAllBytes(), StandardCharsets.UTF_8), name);
            } catch (IOException error) {
                throw new IllegalStateException("Cannot read Hybrid Aquatic catalog " + path, error);
            }
        }
        LinkedHashMap<String, Profile> profiles = new LinkedHashMap<>();
        byEntity.forEach((entity, rows) -> profiles.put(entity, new Profile(rows)));
        return new HybridAquaticCatalog(profiles);
    }

    /**
     * Rows are added as they pass, so when a later row fails, earlier rows from the same text are
     * already in byEntity.
     */
    static void addRows(Map<String, Map<String, List<Range>>> byEntity, String text, String filename) {
        List<List<String>> rows = parseCsv(text);
        // The header must match exactly, with the same case and no extra spaces or columns.
        if (rows.isEmpty() || !rows.getFirst().equals(HEADER)) {
            throw new IllegalArgumentException("Invalid Hybrid Aquatic CSV header in " + filename);
        }
        // Index 0 is the header; the reported record number is row + 1, so the first data row is
        // record 2.
        for (int row = 1; row < rows.size(); row++) {
            try {
                List<String> fields = rows.get(row);
                if (fields.size() != HEADER.size()) {
                    throw new IllegalArgumentException("Wrong column count");
                }
                String entity = fields.get(0).strip();
                // The entity ID is stripped but not lowercased, so an ID with capitals fails this
                // check.
                if (!entity.matches("[a-z0-9_]+") || SPECIAL.containsKey(entity)) {
                    throw new IllegalArgumentException("Invalid wild entity ID " + entity);
                }
                String variant = normalizeVariant(fields.get(1));
                // "*" is the wildcard variant that matchesVariant falls back to.
                if (!variant.equals("*") && !variant.matches("[a-z0-9_]+")) {
                    throw new IllegalArgumentException("Invalid variant " + variant);
                }
                // Taxon, confidence and source must be non-blank but are not stored; the notes
                // column may be empty.
                if (fields.get(7).isBlank() || fields.get(8).isBlank() || fields.get(9).isBlank()) {
                    throw new IllegalArgumentException("Missing taxon, confidence or source");
                }
                // An unknown habitat name and a bad number both throw IllegalArgumentException
                // subtypes, so the catch below adds the file and record to them.
                Range range = new Range(
                    Habitat.valueOf(fields.get(2).strip()),
                    Double.parseDouble(fields.get(3)),
                    Double.parseDouble(fields.get(4)),
                    Double.parseDouble(fields.get(5)),
                    Double.parseDouble(fields.get(6))
                );
                byEntity.computeIfAbsent(entity, ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(variant, ignored -> new ArrayList<>()).add(range);
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException(filename + " record " + (row + 1) + ": " + error.getMessage(), error);
            }
        }
    }

    static String normalizeVariant(String variant) {
        return variant.strip().toLowerCase(Locale.ROOT);
    }

    Profile profile(String path) {
        return profiles.get(path);
    }

    Set<String> entities() {
        return profiles.keySet();
    }

    /**
     * Splits fields on commas and records on CR, LF or CRLF; a field may be quoted, with "" inside
     * giving one quote. For example a,"b""c" followed by a newline gives the record [a, b"c].
     */
    private static List<List<String>> parseCsv(String text) {
        ArrayList<List<String>> rows = new ArrayList<>();
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        // Set once a quoted field closes, so anything but a separator after the closing quote is
        // an error.
        boolean closedQuote = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        value.append('"');
                        i++;
                    } else {
                        quoted = false;
                        closedQuote = true;
                    }
                } else {
                    value.append(c);
                }
            } else if (c == ',' || c == '\r' || c == '\n') {
                fields.add(value.toString());
                value.setLength(0);
                closedQuote = false;
                if (c != ',') {
                    if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                    // A blank line yields one empty field and is dropped, while a line holding
                    // just a comma yields two empty fields and is kept.
                    if (fields.size() > 1 || !fields.getFirst().isEmpty()) rows.add(List.copyOf(fields));
                    fields.clear();
                }
            } else if (c == '"' && value.isEmpty() && !closedQuote) {
                quoted = true;
            } else if (c == '"' || closedQuote) {
                throw new IllegalArgumentException("Invalid CSV quote at character " + i);
            } else {
                value.append(c);
            }
        }
        if (quoted) throw new IllegalArgumentException("Unterminated quoted CSV field");
        // Flushes a last record that has no line break; closedQuote keeps a final "" field that
        // would otherwise look empty.
        if (!fields.isEmpty() || !value.isEmpty() || closedQuote) {
            fields.add(value.toString());
            rows.add(List.copyOf(fields));
        }
        return rows;
    }

    /**
     * One bounding box in degrees; south must not exceed north and both longitudes stay within
     * -180 to 180.
     */
    record Range(Habitat habitat, double south, double north, double west, double east) {
        Range {
            if (!Double.isFinite(south) || !Double.isFinite(north)
                || !Double.isFinite(west) || !Double.isFinite(east)
                || south < -90 || north > 90 || south > north
                || Math.abs(west) > 180 || Math.abs(east) > 180) {
                throw new IllegalArgumentException("Invalid geographic bounds");
            }
        }

        // A range with west > east crosses the antimeridian.
        boolean contains(double latitude, double longitude) {
            // With west 170 and east -170, longitude 175 passes through 175 >= 170 and -175
            // through -175 <= -170, while 0 fails both.
            return latitude >= south && latitude <= north
                && (west <= east ? longitude >= west && longitude <= east
                : longitude >= west || longitude <= east);
        }
    }

    static final class Profile {
        private final Map<String, List<Range>> ranges;
        private final Map<Habitat, List<Range>> allByHabitat;

        /**
         * Builds a second view that pools ranges from every variant by habitat, for queries that
         * ignore the variant.
         */
        Profile(Map<String, List<Range>> rows) {
            LinkedHashMap<String, List<Range>> copy = new LinkedHashMap<>();
            rows.forEach((variant, records) -> copy.put(variant, List.copyOf(records)));
            ranges = Map.copyOf(copy);
            EnumMap<Habitat, List<Range>> index = new EnumMap<>(Habitat.class);
            for (List<Range> values : ranges.values()) for (Range range : values) {
                index.computeIfAbsent(range.habitat(), ignored -> new ArrayList<>()).add(range);
            }
            index.replaceAll((habitat, list) -> List.copyOf(list));
            allByHabitat = Map.copyOf(index);
        }

        boolean hasSpecificVariants() {
            // False only when the wildcard is the sole variant.
            return ranges.size() > 1 || !ranges.containsKey("*");
        }

        boolean hasWildHabitat() {
            // True if at least one range has a habitat other than CAPTIVE_ONLY.
            return allByHabitat.keySet().stream().anyMatch(habitat -> habitat != Habitat.CAPTIVE_ONLY);
        }

        Set<Habitat> habitats() {
            return allByHabitat.keySet();
        }

        /**
         * Ignores variants: any range of a listed habitat, from any variant, is a match.
         */
        boolean matchesAny(double latitude, double longitude, EnumSet<Habitat> habitats) {
            for (Habitat habitat : habitats) {
                for (Range range : allByHabitat.getOrDefault(habitat, List.of())) {
                    if (range.contains(latitude, longitude)) return true;
                }
            }
            return false;
        }

        boolean matchesVariant(String variant, String enumName, double latitude, double longitude,
                               EnumSet<Habitat> habitats) {
            // Tries the exact variant key, then enumName, then "*"; the first list found is used
            // alone and is not merged with the wildcard. Keys are stored stripped and lowercased.
            List<Range> records = ranges.get(variant);
            if (records == null) records = ranges.get(enumName);
            if (records == null) records = ranges.getOrDefault("*", List.of());
            for (Range range : records) {
                // The habitat filter applies per range, so a variant whose ranges all lie outside
                // the given habitats never matches.
                if (habitats.contains(range.habitat()) && range.contains(latitude, longitude)) return true;
            }
            return false;
        }
    }
}
