/*
 * Exposes CreateWorldScreen's private onCreate method as garsavex$createLevel, so other code can
 * trigger world creation directly.
 */
package garsavex.mixin.client;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreateWorldScreen.class)
public interface EarthCreateWorldInvoker {
	@Invoker("onCreate")
	void garsavex$createLevel();
}
