// Stand-in for Minecraft's CompoundTag: named tags, with typed getters that give a default when a key is
// missing or of another type.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value value && value.value() instanceof Number n ? n : 0;
    }

    public void putByte(String key, byte value) {
        tags.put(key, new Value(TAG_BYTE, value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new Value(TAG_INT, value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        tags.put(key, new Value(TAG_STRING, value));
    }

    public void putIntArray(String key, int[] value) {
        // This stub stores a copy of the array, and getIntArray returns a copy. The game's
        // CompoundTag keeps and returns the array itself, so changes to that array show in the
        // tag.
        tags.put(key, new Value(TAG_INT_ARRAY, value.clone()));
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof Value value && value.value() instanceof String s ? s : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof Value value && value.value() instanceof int[] ints ? ints.clone() : new int[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key when its elements have the given type (or it is empty), else an empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) return list;
        return new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
