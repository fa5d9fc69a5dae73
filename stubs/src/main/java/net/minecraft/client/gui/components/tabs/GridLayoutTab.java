// Stand-in for Minecraft's GridLayoutTab: a titled tab laid out on a grid.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.network.chat.Component;

public class GridLayoutTab {
    protected final GridLayout layout = new GridLayout();

    /**
     * The title is dropped here, while Minecraft's tab keeps it as its tab title.
     */
    public GridLayoutTab(Component title) {
    }

    /** The tab's widgets, as the screen adds them when the tab is shown. */
    public void visitChildren(Consumer<AbstractWidget> consumer) {
        layout.visitChildren(element -> {
            if (element instanceof AbstractWidget widget) consumer.accept(widget);
        });
    }
}
