// Stand-in for Minecraft's MutableComponent: a component that siblings can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public final class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent that && contents.equals(that.contents) && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() {
        return 31 * contents.hashCode() + siblings.hashCode();
    }

    @Override
    public String toString() {
        // Gives the plain text, whereas the game's MutableComponent.toString describes contents,
        // siblings and style.
        return getString();
    }
}
