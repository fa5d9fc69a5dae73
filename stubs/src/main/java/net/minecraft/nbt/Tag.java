// Stand-in for Minecraft's Tag: a value of the named binary format, by its type id.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();

    /** A plain value (number, string or array) with its type id. */
    record Value(byte id, Object value) implements Tag {
        @Override
        public byte getId() {
            return id;
        }

        @Override
        public Tag copy() {
            return value instanceof int[] ints ? new Value(id, ints.clone()) : this;
        }
    }
}
