// Stand-in for Minecraft's IntArrayTag: an int array value.
package net.minecraft.nbt;

public final class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) { this.values = values.clone(); }
    public int[] getAsIntArray() { return values.clone(); }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(values); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && java.util.Arrays.equals(values, t.values); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(values); }
}
