package garsavex.geo;

import java.util.Map;

final class GeoSeedCatalog {
    /**
     * Dataset id to a SHA-256 hex digest. The map is immutable and rejects duplicate ids when the
     * class loads.
     */
    static final Map<String, String> DESCRIPTORS = Map.ofEntries(
            Map.entry("63f33b76dfa5aa21bbe98111a609de9995487a2eb30283424495ba469f895f25", "c2ab8e376d875ef6485afb8432399b78817dc1bfe2fda8d1e35cedc698c8b2bc"),
            Map.entry("66ad793add1c9821e1f04485c0feec2bac65bb1a122a958f842ee4601cd2c853", "73783aa64c95d9cc047bb12fae93581ff8796bb65585d5e2245e74428cedbb3d"),
            Map.entry("ad6d2496af6c0e342de46d0e73a0fb53d27ce1c84f37eda12859935cc5231800", "bd8037dd5fdc4a30bb3dec6ad96be2bdc01a68a4eb16c221c91fb4a52da68ddc"));
    private GeoSeedCatalog() {}
}
