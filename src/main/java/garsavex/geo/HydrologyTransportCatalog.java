/*
 * Holds one constant table and cannot be instantiated.
 */
package garsavex.geo;

import java.util.Map;

/**
 * Accepted manifest SHA-256 digests, each paired with a second SHA-256 digest.
 */
public final class HydrologyTransportCatalog {
    private HydrologyTransportCatalog() {}

    /**
     * An unmodifiable three-entry map of lowercase hex; lookups with null throw, and keys must be
     * lowercase to match.
     */
    public static final Map<String, String> MANIFESTS = Map.of(
            "231480eaccd7b1652f6f458be2b049d277c3b0dcabb9b7daddaa7526929c8e7f",
            "2b43c99885682c0ff087fa61b6b67699b3c482936e7f3b3dc9cf3e7832cdcc9d",
            "5ac0921792474150d11e616ab51957e29cc122d8088ce5592f63061e9c0a4f1c",
            "ba38ac40dbae99698275742dbf29890d3d9cd9ef4bc6547ea3f364acbbafed36",
            "7de2a10d9494d340384bac8c23150c99e1bfd40f709ba8d1b9cd3b1cce26d022",
            "961461989919986e16764a55053e0b011786e32b5d239f04bbbcf9896455926b");
}
