// Stand-in for NeoForge's ServerLifecycleHooks: the running server, and the biome modifiers run
// once as a server is about to start.
package net.neoforged.neoforge.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;
    private static volatile Map<ResourceLocation, List<BiomeModifier>> appliedModifiers = Map.of();

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        runModifiers(server);
    }

    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) currentServer = null;
    }

    /** For each biome id, the modifiers that edited it when the server started. */
    public static Map<ResourceLocation, List<BiomeModifier>> appliedModifiers() {
        return appliedModifiers;
    }

    private static void runModifiers(MinecraftServer server) {
        RegistryAccess registries = server.registryAccess();
        Registry<BiomeModifier> modifierRegistry =
                registries.registry(NeoForgeRegistries.Keys.BIOME_MODIFIERS).orElse(null);
        List<BiomeModifier> modifiers = new ArrayList<>();
        if (modifierRegistry != null) modifierRegistry.holders().forEach(holder -> modifiers.add(holder.value()));
        Map<ResourceLocation, List<BiomeModifier>> applied = new LinkedHashMap<>();
        Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
        biomes.holders().forEach(biome -> {
            List<BiomeModifier> matching = modifiers.stream().filter(modifier -> modifier.appliesTo(biome)).toList();
            matching.forEach(modifier -> modifier.modify(biome));
            if (!matching.isEmpty()) applied.put(biome.key().location(), matching);
        });
        appliedModifiers = Map.copyOf(applied);
    }
}
