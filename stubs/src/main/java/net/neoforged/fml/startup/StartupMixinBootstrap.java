// Stand-in for the Mixin bootstrap service of NeoForge's loader: names the service; the launcher does the rest.
package net.neoforged.fml.startup;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StartupMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "NeoForge stand-in"; }
    @Override public String getServiceClassName() { return StartupMixinService.class.getName(); }
    @Override public void bootstrap() {}
}
