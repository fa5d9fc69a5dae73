// Stand-in for Minecraft's Gui: draws the in-game overlay, the world border's red vignette among it. Nothing is
// drawn here: the vignette gives back the entity's distance to the border, which sets its strength.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class Gui {
    public double renderVignette(GuiGraphics graphics, Entity entity) {
        return Minecraft.getInstance().level.getWorldBorder().getDistanceToBorder(entity);
    }
}
