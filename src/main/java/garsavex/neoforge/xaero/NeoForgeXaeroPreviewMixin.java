/*
 * Hooks three methods of the map screen class named by string and forwards each to
 * XaeroPreviewHooks. Just before render fetches its vertex consumers, it hands over the cave
 * layer, the screen origin and the texture bounds read from render's locals, so a background can
 * be drawn. When render returns, it adds a label, and when the screen is removed, it closes the
 * hooks. @Pseudo lets the mixin be skipped rather than fail when that class is absent.
 */
package garsavex.neoforge.xaero;

import com.llamalad7.mixinextras.sugar.Local;

import garsavex.fabric.xaero.XaeroPreviewHooks;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "xaero.map.gui.GuiMap", remap = false)
abstract class NeoForgeXaeroPreviewMixin {
    @Inject(
            method = "render",
            at = @At(value = "INVOKE", target = "Lxaero/map/MapProcessor;getCvc()Lxaero/map/graphics/CustomVertexConsumers;"),
            remap = false)
    private void garsavex$paintBackground(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo info,
            @Local(index = 62) int caveLayer,
            @Local(index = 79) int x0,
            @Local(index = 80) int y0,
            @Local(index = 89) double minU,
            @Local(index = 91) double minV,
            @Local(index = 93) double maxU,
            @Local(index = 95) double maxV) {
        // U runs along X and V along Z, so the bounds go west, north, east, south.
        XaeroPreviewHooks.draw(this, graphics, caveLayer, x0, y0, minU, minV, maxU, maxV);
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void garsavex$labelBackground(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo info) {
        XaeroPreviewHooks.label(graphics);
    }

    @Inject(method = "removed", at = @At("HEAD"), remap = false)
    private void garsavex$closeBackground(CallbackInfo info) {
        XaeroPreviewHooks.close();
    }
}
