// Stand-in for Minecraft's Weight: a non-negative selection weight.
package net.minecraft.util.random;

public record Weight(int asInt) {
    public static Weight of(int value) {
        if (value < 0) throw new IllegalArgumentException("Weight should be >= 0");
        return new Weight(value);
    }
}
