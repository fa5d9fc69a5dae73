// Stand-in for Minecraft's Gui: draws the in-game overlay, the world border's red vignette among it. Nothing is
// rendered here; the class is named as a client mixin's target only.
package net.minecraft.client.gui;

public class Gui {
}
