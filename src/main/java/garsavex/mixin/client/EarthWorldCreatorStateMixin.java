/*
 * Gives each WorldCreationUiState its own EarthCreationContext by implementing EarthCreationOwner
 * on the UI state class; the context is created lazily on first request and then reused.
 */
package garsavex.mixin.client;

import garsavex.client.creation.EarthCreationContext;
import garsavex.client.creation.EarthCreationOwner;

import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(WorldCreationUiState.class)
public abstract class EarthWorldCreatorStateMixin implements EarthCreationOwner {
	@Unique private EarthCreationContext garsavex$creationContext;

	@Override
	public EarthCreationContext garsavex$creationContext() {
		// Built against this UI state, so every caller on the same state shares one context.
		if (garsavex$creationContext == null)
			garsavex$creationContext = new EarthCreationContext((WorldCreationUiState) (Object) this);
		return garsavex$creationContext;
	}
}
