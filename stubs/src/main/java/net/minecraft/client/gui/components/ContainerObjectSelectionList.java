// Stand-in for Minecraft's ContainerObjectSelectionList: a scrolling list of rows, each holding
// widgets. Rendering places every row at its position; nothing is drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);
    }

    protected ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return children;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    protected int getScrollbarPosition() {
        return getX() + getWidth() / 2 + 124;
    }

    public int getRowLeft() {
        return getX() + getWidth() / 2 - getRowWidth() / 2 + 2;
    }

    public int getMaxScroll() {
        return Math.max(0, children.size() * itemHeight + 4 - (getHeight() - 4));
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, getMaxScroll());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int index = 0; index < children.size(); index++) {
            int top = getY() + 4 - (int) scrollAmount + index * itemHeight;
            // Every row is rendered, including those scrolled out of view, and hovering is always
            // false, unlike the game's list, which skips rows outside its bounds and passes true
            // for the row under the mouse.
            children.get(index).render(graphics, index, top, getRowLeft(), getRowWidth(), itemHeight - 4,
                    mouseX, mouseY, false, partialTick);
        }
    }
}
