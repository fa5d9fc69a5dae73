package garsavex.mixin.client;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreateWorldScreen.class)
public interface CreateWorldScreenAccessor {
	/**
	 * Exposes the screen's private uiState field under the garsavex$worldCreator name.
	 */
	@Accessor("uiState")
	WorldCreationUiState garsavex$worldCreator();
}
