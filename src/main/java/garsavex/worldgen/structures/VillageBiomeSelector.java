package garsavex.worldgen.structures;

/** Maps biome names to village style names; unknown biomes map to an empty string. */
public final class VillageBiomeSelector {
    private VillageBiomeSelector() {}

    /**
     * Matches exact lowercase names with no namespace, and a null biome throws
     * NullPointerException. Forest and meadow biomes share the plains style.
     */
    public static String style(String biome) {
        return switch (biome) {
            case "plains", "sunflower_plains", "forest", "birch_forest", "dark_forest", "meadow" -> "plains";
            case "taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga" -> "taiga";
            case "snowy_plains", "snowy_taiga" -> "snowy";
            case "desert" -> "desert";
            case "savanna" -> "savanna";
            default -> "";
        };
    }
}
