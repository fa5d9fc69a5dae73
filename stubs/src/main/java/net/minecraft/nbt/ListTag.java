// Stand-in for Minecraft's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean add(Tag tag) {
        // An end tag (id 0) is accepted into an empty list here, whereas the game's ListTag
        // refuses it.
        if (!list.isEmpty() && tag.getId() != getElementType()) return false;
        return list.add(tag);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    private Number number(int index) {
        // Any numeric value counts, so getInt reads bytes too; the game's getInt gives 0 for
        // non-int tags.
        return index >= 0 && index < list.size() && list.get(index) instanceof Value value && value.value() instanceof Number n ? n : 0;
    }

    public int getInt(int index) {
        return number(index).intValue();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag tag && tag.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
