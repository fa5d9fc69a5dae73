/*
 * Customizes the World tab of the create-world screen for Earth presets. Construction captures the
 * screen and its UI state, registers a listener that relabels the vanilla customize button, and
 * hides an exotic_worlds shape selector pair while Earth is chosen. When Earth is active, the
 * customize action opens EarthCreationScreen instead of the vanilla preset editor. The world type
 * cycle list is rewritten so the four release Earth scale presets appear as one entry.
 */
package garsavex.mixin.client;

import garsavex.client.creation.EarthCreationContext;
import garsavex.client.creation.EarthCreationOwner;
import garsavex.client.creation.EarthCreationScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net/minecraft/client/gui/screens/worldselection/CreateWorldScreen$WorldTab")
public abstract class EarthScaleSelectorMixin extends GridLayoutTab {
	@Shadow @Final private Button customizeTypeButton;
	/**
	 * Both set at the end of construction and null before then; while null, the preset editor hook
	 * and the list rewrite fall back to vanilla behavior.
	 */
	@Unique private WorldCreationUiState garsavex$creator;
	@Unique private CreateWorldScreen garsavex$screen;

	protected EarthScaleSelectorMixin(Component title) {
		super(title);
	}

	@Unique
	private static boolean garsavex$isReleaseEarth(WorldCreationUiState.WorldTypeEntry type) {
		if (type.preset() == null) return false;
		// Throws if the preset holder has no registry key; a null preset is handled above and
		// returns false.
		String id = type.preset().unwrapKey().orElseThrow().location().toString();
		return List.of("garsavex:earth", "garsavex:earth_543", "garsavex:earth_326", "garsavex:earth_217")
				.contains(id);
	}

	@Inject(method = "<init>(Lnet/minecraft/client/gui/screens/worldselection/CreateWorldScreen;)V", at = @At("TAIL"))
	private void garsavex$rememberCreator(CreateWorldScreen screen, CallbackInfo ci) {
		garsavex$creator = screen.getUiState();
		garsavex$screen = screen;
	}

	@Inject(method = "openPresetEditor()V", at = @At("HEAD"), cancellable = true)
	private void garsavex$configureEarth(CallbackInfo ci) {
		// The cast relies on EarthWorldCreatorStateMixin making every WorldCreationUiState an
		// EarthCreationOwner.
		if (garsavex$creator != null && ((EarthCreationOwner) garsavex$creator).garsavex$creationContext().isEarth()) {
			EarthCreationScreen.open(garsavex$screen);
			ci.cancel();
		}
	}

	@Inject(method = "<init>(Lnet/minecraft/client/gui/screens/worldselection/CreateWorldScreen;)V", at = @At("TAIL"))
	private void garsavex$configureSlot(CreateWorldScreen screen, CallbackInfo ci) {
		// Copied into a local so the listener captures the button itself rather than this tab.
		Button nativeButton = customizeTypeButton;
		screen.getUiState().addListener(creator -> {
			boolean earth = EarthCreationContext.of(screen).isEarth();
			nativeButton.setMessage(Component.translatable(earth
					? "garsavex.creation.configure"
					: "selectWorld.customizeType"));
			// Only forced on for Earth; for other types the active state set by vanilla is left as
			// it is.
			if (earth) nativeButton.active = true;
		});
		garsavex$manageShapeControls(screen);
	}

	// Hides the exotic_worlds shape selector and its customize button while an Earth world type is chosen.
	@Unique
	private void garsavex$manageShapeControls(CreateWorldScreen screen) {
		ArrayList<LayoutElement> elements = new ArrayList<>();
		this.layout.visitChildren(elements::add);
		Component shapeLabel = Component.translatable("gui.exotic_worlds.world_shape");
		Component customizeLabel = Component.translatable("selectWorld.customizeType");
		// Walks the flattened children in adjacent pairs; the bound keeps index + 1 in range, and
		// only the first matching pair is handled.
		for (int index = 0; index + 1 < elements.size(); index++) {
			// A match is a cycle button whose message is options.generic_value with exactly two
			// arguments, the first being the shape label. It must be followed immediately by a
			// button labeled like the vanilla customize button that is not that button itself.
			if (!(elements.get(index) instanceof CycleButton<?> shape)
					|| !(shape.getMessage().getContents() instanceof TranslatableContents label)
					|| !label.getKey().equals("options.generic_value") || label.getArgs().length != 2
					|| !shapeLabel.equals(label.getArgs()[0])
					|| !(elements.get(index + 1) instanceof Button customize)
					|| customize == customizeTypeButton || !customize.getMessage().equals(customizeLabel))
				continue;
			EarthCreationContext context = EarthCreationContext.of(screen);
			// Visibility is set now for the current type and again by the listener on each later
			// state change.
			shape.visible = customize.visible = !context.isEarth();
			context.creator().addListener(creator ->
					shape.visible = customize.visible = !context.isEarth());
			return;
		}
	}

	// Replaces every release Earth preset in the cycle list with the currently selected one.
	@Inject(
			method = "createWorldTypeValueSupplier()Lnet/minecraft/client/gui/components/CycleButton$ValueListSupplier;",
			at = @At("RETURN"),
			cancellable = true)
	private void garsavex$coherentWorldType(CallbackInfoReturnable<CycleButton.ValueListSupplier<WorldCreationUiState.WorldTypeEntry>> cir) {
		CycleButton.ValueListSupplier<WorldCreationUiState.WorldTypeEntry> original = cir.getReturnValue();
		// Wraps the vanilla supplier instead of copying its lists, so each call filters whatever
		// lists vanilla returns at that moment.
		cir.setReturnValue(new CycleButton.ValueListSupplier<>() {
			// Applies only while the current type is a release Earth preset; otherwise the list
			// passes through unchanged. The distinct step keeps the merged entry at the position
			// of the first release Earth entry.
			private List<WorldCreationUiState.WorldTypeEntry> selected(List<WorldCreationUiState.WorldTypeEntry> values) {
				if (garsavex$creator != null
						&& garsavex$isReleaseEarth(garsavex$creator.getWorldType())) {
					// Release Earth entries collapse into the current choice, so cycling lands on it
					// rather than another scale. Example: [earth, earth_543, flat] with earth_326
					// selected gives [earth_326, flat].
					return values.stream()
							.map(value -> garsavex$isReleaseEarth(value)
									? garsavex$creator.getWorldType()
									: value)
							.distinct()
							.toList();
				}
				return values;
			}

			@Override
			public List<WorldCreationUiState.WorldTypeEntry> getSelectedList() {
				return selected(original.getSelectedList());
			}

			@Override
			public List<WorldCreationUiState.WorldTypeEntry> getDefaultList() {
				return selected(original.getDefaultList());
			}
		});
	}
}
