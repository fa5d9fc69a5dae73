/*
 * Maps each dataset id to the hex SHA-256 that its `descriptor.json` must have;
 * `GeoRegionalTransport.registered` returns null for ids missing from this map.
 */
package garsavex.geo;

import java.util.Map;

final class GeoRegionalCatalog {
    static final Map<String, String> DESCRIPTORS = Map.ofEntries(
            Map.entry("3e9ae6c27505bae24a6d36c1ae0366248dbc63630423f614487be899f60439a6", "65f667214af8a2be9932c86c29e355075733d52d0329e171e47719f3a38cad33"),
            Map.entry("515da47f76aed73ce7169b17b2f2d29ca168c75122d14a4bf1baabaa2b7828dc", "5ea358a27d8ccca2a00de8199fd6c63540d082107ac4f2f4a31ecaa2fae6d6b4"),
            Map.entry("8e1a14343585036c8b3b7c058a054e35df794e45607ab7fcfc66f472ea665ade", "9acdb8426b51ded9b113684571c7965821c20e8fc761a41d151b3571bcdea796"));
    private GeoRegionalCatalog() {}
}
