/*
 * Maps each registered dataset id to the SHA-256 hex its descriptor.json must hash to;
 * CountryTransport.registered looks ids up here. Each id must also equal the descriptor's
 * source_payload_sha256, the digest reconstruct checks.
 */
package garsavex.worldgen.structures;

import java.util.Map;

final class CountryTransportCatalog {
    static final Map<String, String> DESCRIPTORS = Map.ofEntries(
        Map.entry("73fceffc32234f60fa1b1797978b82a36aecf23989b0dc7945a973ccba4b1b1a", "3b68de88105975c925eac8638967b9492a9f96b742fb81958e00f91207e58a71"),
        Map.entry("78cdf7ee5aaa5c775eeb1c66760bd457ffc4b238e5d0933beb25bff813963a28", "ace209abd6441cbced431805b0b1bdca9ed7da53bad32a0fba7ca855714e94dd"),
        Map.entry("c1793f89db517b5d4b245bb3a51cf15fb4a80b7ac33abc740dbaff284c6d8b76", "c96be2c228bfab20d1ee03c9c846911ec305a2f337978d9121548bccc964a968"),
        Map.entry("f709e48098ac94402906305f8e22710319c60a0d61fe28e8beed294027e23d7a", "ff43f489a73f3a448f486f53beba21cd17f577ac378c03d40001a19e98dcae7e")
    );
}
