// Stand-in for Minecraft's LayoutElement: a positioned rectangle a layout arranges.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
    void setX(int x);

    int getX();

    int getY();

    int getWidth();

    int getHeight();
}
