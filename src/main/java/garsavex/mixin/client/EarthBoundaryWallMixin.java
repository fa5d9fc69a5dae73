/*
 * Redirects every border query in LevelRenderer.renderWorldBorder to EarthBoundaryVisuals: the
 * four edges and the distance from the camera position. Because all five values come from one
 * source, the edges the wall is drawn at and the distance that decides whether and how strongly it
 * shows stay in agreement.
 */
package garsavex.mixin.client;

import garsavex.client.EarthBoundaryVisuals;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.border.WorldBorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Draws the border wall from the visual edges and distance instead of the border's own. */
@Mixin(LevelRenderer.class)
public abstract class EarthBoundaryWallMixin {
	@Redirect(method = "renderWorldBorder", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/border/WorldBorder;getMinX()D"))
	private double garsavex$west(WorldBorder border) {
		return EarthBoundaryVisuals.west(border);
	}

	@Redirect(method = "renderWorldBorder", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/border/WorldBorder;getMaxX()D"))
	private double garsavex$east(WorldBorder border) {
		return EarthBoundaryVisuals.east(border);
	}

	@Redirect(method = "renderWorldBorder", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/border/WorldBorder;getMinZ()D"))
	private double garsavex$north(WorldBorder border) {
		return EarthBoundaryVisuals.north(border);
	}

	@Redirect(method = "renderWorldBorder", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/border/WorldBorder;getMaxZ()D"))
	private double garsavex$south(WorldBorder border) {
		return EarthBoundaryVisuals.south(border);
	}

	/**
	 * This overload takes camera x and z rather than an entity, unlike the one the vignette
	 * redirects.
	 */
	@Redirect(method = "renderWorldBorder", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/border/WorldBorder;getDistanceToBorder(DD)D"))
	private double garsavex$distance(WorldBorder border, double x, double z) {
		return EarthBoundaryVisuals.distance(border, x, z);
	}
}
