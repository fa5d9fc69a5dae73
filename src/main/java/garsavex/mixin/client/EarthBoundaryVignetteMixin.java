/*
 * Replaces the distance the HUD vignette reads from WorldBorder.getDistanceToBorder with the one
 * EarthBoundaryVisuals computes for the same border and entity, so the vignette's strength follows
 * that distance.
 */
package garsavex.mixin.client;

import garsavex.client.EarthBoundaryVisuals;

import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Fades the border vignette by the visual distance instead of the border's own. */
@Mixin(Gui.class)
public abstract class EarthBoundaryVignetteMixin {
	@Redirect(method = "renderVignette", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/border/WorldBorder;getDistanceToBorder(Lnet/minecraft/world/entity/Entity;)D"))
	private double garsavex$distance(WorldBorder border, Entity entity) {
		return EarthBoundaryVisuals.distance(border, entity);
	}
}
