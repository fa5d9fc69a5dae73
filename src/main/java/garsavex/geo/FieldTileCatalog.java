/*
 * Holds a fixed, unmodifiable map of three entries, each pairing one 64-character hex string with
 * another.
 */
package garsavex.geo;

import java.util.Map;

final class FieldTileCatalog {
  static final Map<String, String> DESCRIPTORS = Map.ofEntries(
      Map.entry("5357a0866322d5ade2bc29da1154f5aac8257096112e715b4a1b9caf69c8c505", "d7d013156415fb9882f165d2e8ce99e5c36355053c772ff7a7c121c3f77a79ef"),
      Map.entry("a331379c446faa9dc1139e75af62958a441f24f8389d9c90e4d57b6b4c7b2c6f", "9a25082bdf4f2d74641e99c8e8abe33aea9e078d519e418bf85dfa7d984085cb"),
      Map.entry("f59c4baae29e65f45c202d82c307af758c9a59e4c3d994f824d242c90677ce33", "3e0ff19c8c54c64e3c189c1eca1f850087f17e3184689192c6d4260e905ff84d")
  );

  /**
   * The private constructor prevents instances; the map is reached only through the static field.
   */
  private FieldTileCatalog() {
  }
}
