/*
 * Adjusts the create-world screen for Earth world types. Before creation it switches the creation
 * context to native village templates, and it can swap which dimensions get baked. It also
 * relabels the Create button whenever the world type is Earth. The button is found once per init
 * by its vanilla label and kept in a field, then relabeled at init and at the start of every
 * render so its text tracks the current selection.
 */
package garsavex.mixin.client;

import garsavex.GarsaVex;
import garsavex.client.creation.EarthCreationContext;
import garsavex.worldgen.EarthBiomeSource;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreateWorldScreen.class)
public abstract class EarthCreateWorldScreenMixin extends Screen {
	/**
	 * Create button found by the last init; null when no child carried the vanilla label, and then
	 * relabeling does nothing.
	 */
	@Unique private Button garsavex$nativeCreate;

	protected EarthCreateWorldScreenMixin(Component title) {
		super(title);
	}

	@Inject(method = "onCreate()V", at = @At("HEAD"))
	private void garsavex$useNativeVillageTemplates(CallbackInfo ci) {
		EarthCreationContext.of((CreateWorldScreen) (Object) this).useNativeVillageTemplates();
	}

	// With exotic_worlds present, bake the selected Earth dimensions instead of the ones passed in.
	@Redirect(
			method = "onCreate()V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/level/levelgen/WorldDimensions;bake(Lnet/minecraft/core/Registry;)Lnet/minecraft/world/level/levelgen/WorldDimensions$Complete;"))
	private WorldDimensions.Complete garsavex$bakeSelectedEarthTopology(
			WorldDimensions dimensions,
			Registry<LevelStem> registry) {
		EarthCreationContext context = EarthCreationContext.of((CreateWorldScreen) (Object) this);
		WorldDimensions selected = context.creator().getSettings().selectedDimensions();
		// Reference comparison: the override is considered only when the passed dimensions are a
		// different object from the selected ones and the selected overworld uses
		// EarthBiomeSource; otherwise the passed dimensions are baked unchanged.
		if (dimensions != selected && selected.overworld().getBiomeSource() instanceof EarthBiomeSource)
			return GarsaVex.modVersion("exotic_worlds").isPresent()
					? selected.bake(registry)
					: dimensions.bake(registry);
		return dimensions.bake(registry);
	}

	@Inject(method = "init()V", at = @At("TAIL"))
	private void garsavex$findCreate(CallbackInfo ci) {
		// Cleared first so a button from an earlier init is not kept once the widgets are rebuilt.
		garsavex$nativeCreate = null;
		for (GuiEventListener child : children())
			if (child instanceof Button button
					&& button.getMessage().equals(Component.translatable("selectWorld.create"))) {
				garsavex$nativeCreate = button;
				break;
			}
		garsavex$refreshCreate();
	}

	@Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At("HEAD"))
	private void garsavex$labelCreate(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
		// Refreshed every frame so the label follows world type changes made after init.
		garsavex$refreshCreate();
	}

	@Unique
	private void garsavex$refreshCreate() {
		if (garsavex$nativeCreate != null)
			garsavex$nativeCreate.setMessage(Component.translatable(
					EarthCreationContext.of((CreateWorldScreen) (Object) this).isEarth()
							? "garsavex.creation.create"
							: "selectWorld.create"));
	}
}
