// Stand-in for Minecraft's Tag: a value of the named binary format, by its type id.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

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
            return value instanceof int[] ints ? new Value(id, ints.clone())
                    : value instanceof long[] longs ? new Value(id, longs.clone())
                    : value instanceof byte[] bytes ? new Value(id, bytes.clone()) : this;
        }

        Number number() {
            return value instanceof Number n ? n : 0;
        }
    }
}
