// Stand-in for Minecraft's GridLayout: elements in rows, visited in the order they were added.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GridLayout {
    private final List<LayoutElement> children = new ArrayList<>();

    /**
     * Takes no row or column here, unlike Minecraft's GridLayout; children only keep their order.
     */
    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    public void visitChildren(Consumer<LayoutElement> visitor) {
        children.forEach(visitor);
    }
}
