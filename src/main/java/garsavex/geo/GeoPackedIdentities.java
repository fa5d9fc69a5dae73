/*
 * Holds an immutable map from 64-character hex keys to 64-character hex values. Its keys include
 * every dataset id in the regional and seed catalogs, plus two more. `Map.ofEntries` rejects
 * duplicate keys and nulls when the class is initialized.
 */
package garsavex.geo;

import java.util.Map;

final class GeoPackedIdentities {
    static final Map<String, String> MANIFESTS = Map.ofEntries(
            Map.entry("3e9ae6c27505bae24a6d36c1ae0366248dbc63630423f614487be899f60439a6", "a922e10d74a6804c1541bb387767ff84e7da10f7c4bceddd449b07b155cd54b8"),
            Map.entry("515da47f76aed73ce7169b17b2f2d29ca168c75122d14a4bf1baabaa2b7828dc", "9d13fa79e878fcbd159cfeecdcbc89522b76b02f649f5215b104957cb915f06c"),
            Map.entry("63f33b76dfa5aa21bbe98111a609de9995487a2eb30283424495ba469f895f25", "591c9e321f7215401aa1123a97f53ed648a90894ded8330ef5951b13988eaee7"),
            Map.entry("66ad793add1c9821e1f04485c0feec2bac65bb1a122a958f842ee4601cd2c853", "767fefdab586ce584ee2366163c24ce077b8f229ba3d615affdd809a9b877f07"),
            Map.entry("67507ddb01038d4ae732acf19e13aa8fe6a32045b01edcbb57703b4c8a6e4f30", "9bd8e2d1ba26ee3037323ff48b6bfed4acb83dccaac0fcb52343d6ed2fdba27c"),
            Map.entry("8e1a14343585036c8b3b7c058a054e35df794e45607ab7fcfc66f472ea665ade", "8241823dbccea45f516f6e2f68516bf3358f03243c320e5554dcdd954406b42a"),
            Map.entry("a0ad26dfb1b6d880690b018926931716181057d08e630c184bc8cd12131f30fc", "5578c5d034dc448fd39416c02f5e2c1d93e5ce0d1a6b5f82047d456e953bbbfd"),
            Map.entry("ad6d2496af6c0e342de46d0e73a0fb53d27ce1c84f37eda12859935cc5231800", "9f14b126f5c1af66ecf6e16dbcab14240c4196161d8e662c56d78687023de671"));
    private GeoPackedIdentities() {}
}
