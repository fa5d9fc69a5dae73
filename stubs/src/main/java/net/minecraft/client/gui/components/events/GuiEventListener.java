// Stand-in for Minecraft's GuiEventListener: something on screen that takes input.
package net.minecraft.client.gui.components.events;

/**
 * Empty here, while Minecraft's GuiEventListener declares the mouse, key and focus methods.
 */
public interface GuiEventListener {
}
