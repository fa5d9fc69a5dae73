// Stand-in for NeoForge's ServerLifecycleHooks: the biome modifiers run once as a server is about to start.
package net.neoforged.neoforge.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {
    }

    /**
     * Only biome modifiers run here; NeoForge also records the server and posts
     * ServerAboutToStartEvent.
     */
    public static void handleServerAboutToStart(MinecraftServer server) {
        RegistryAccess registries = server.registryAccess();
        Registry<BiomeModifier> modifierRegistry =
                registries.registry(NeoForgeRegistries.Keys.BIOME_MODIFIERS).orElse(null);
        List<BiomeModifier> modifiers = new ArrayList<>();
        if (modifierRegistry != null) modifierRegistry.holders().forEach(holder -> modifiers.add(holder.value()));
        registries.registryOrThrow(Registries.BIOME).holders().forEach(biome -> modifiers.stream()
                .filter(modifier -> modifier.appliesTo(biome)).forEach(modifier -> modifier.modify(biome)));
    }
}
