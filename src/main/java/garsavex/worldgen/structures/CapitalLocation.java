/*
 * One capital record; the compact constructor rejects a null id, country code, country or capital
 * name, and any latitude or longitude that is non-finite or beyond ±90 or ±180, while role, note
 * and source may be null.
 */
package garsavex.worldgen.structures;

public record CapitalLocation(
        String id,
        String country_code,
        String country,
        String capital,
        double latitude,
        double longitude,
        String role,
        boolean active,
        String note,
        String source
) {
    public CapitalLocation {
        if (id == null || country_code == null || country == null || capital == null ||
                !Double.isFinite(latitude) || !Double.isFinite(longitude) ||
                Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            throw new IllegalArgumentException("Invalid capital record");
    }
}
