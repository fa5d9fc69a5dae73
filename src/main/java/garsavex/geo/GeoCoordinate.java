/*
 * Immutable latitude/longitude pair of doubles with value-based equality.
 */
package garsavex.geo;

public record GeoCoordinate(double latitude, double longitude) {
}
