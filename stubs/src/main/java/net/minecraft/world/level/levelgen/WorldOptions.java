// Stand-in for Minecraft's WorldOptions: the seed and the structure and bonus-chest switches of a world.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    /** A number is the seed; other text is hashed; no text gives a random seed. */
    public static long parseSeed(String text) {
        String seed = text.trim();
        // Blank text gives a fresh random seed in this stub; Minecraft's parseSeed returns an
        // empty OptionalLong instead.
        if (seed.isEmpty()) return new java.util.Random().nextLong();
        try {
            return Long.parseLong(seed);
        } catch (NumberFormatException e) {
            return seed.hashCode();
        }
    }

    public long seed() {
        return seed;
    }

    public boolean generateStructures() {
        return generateStructures;
    }

    public boolean generateBonusChest() {
        return generateBonusChest;
    }
}
