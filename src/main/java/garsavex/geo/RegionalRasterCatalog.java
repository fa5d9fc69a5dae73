/*
 * Maps each logical dataset id accepted by RegionalRaster.registered to the lowercase hex SHA-256
 * that the raster's descriptor.json must hash to; an id missing here makes registered return null.
 */
package garsavex.geo;

import java.util.Map;

/** Generated identity manifests for the bundled regional fields. */
final class RegionalRasterCatalog {
    /**
     * Map.ofEntries builds an immutable map and throws on duplicate keys when the class
     * initializes.
     */
    static final Map<String, String> DESCRIPTORS = Map.ofEntries(
        Map.entry("069d3f2e11c3a306b86168cdf0e00208f3b3db6b4322c137455826f165eb50a9", "e88354c862dc65b1c462e67739578de82f25da494f7f2ef9594558512a4f18b4"),
        Map.entry("1737c62c2d9ee6bc2e675dc0b352c3c5a3e6f1e6caa23987bc5625a084688b42", "6885bb6c3dcb10bce34382f1b6c39ba31340b2148e7ae24f298668da35f26b5f"),
        Map.entry("2d82ca1e3376cd17b910fdcdd6d7a0dabae318f2d3e1cef84ca0995b61aeee5e", "585ef1d706350590aa3f1bff63ff3990e7281a0648555a7809edcda2a8334bbe"),
        Map.entry("7b89022dd54e4cf52165018b602a35be57fc07ffc3ac3577709f5089676bebfb", "ff12fbb601e49ece9ab141d4921467d4f0f7ad37a48a974f3a4e7bf9d065fa1e"),
        Map.entry("9b4365f0272a8806f50b2758ec08796c6fde2ff4a6be6c1ebaa990b19bf10abd", "ec087020ddf69cf8a0a778442baf697f18238d89a9cf666eeed4fe4513149336"));

    /**
     * The private constructor prevents instances.
     */
    private RegionalRasterCatalog() {}
}
