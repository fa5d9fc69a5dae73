// Stand-in for Minecraft's chat Component: contents followed by sibling components; no styling.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message {
    ComponentContents getContents();

    List<Component> getSiblings();

    /** The contents' text followed by each sibling's. */
    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        getSiblings().forEach(copy::append);
        return copy;
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
