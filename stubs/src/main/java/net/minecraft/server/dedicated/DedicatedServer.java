// Stand-in for Minecraft's DedicatedServer: a server started from server.properties, without a client.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.level.storage.WorldData;

public class DedicatedServer extends MinecraftServer {
    /**
     * The real server constructor also takes settings, storage and services.
     */
    public DedicatedServer(LayeredRegistryAccess<RegistryLayer> registries, WorldData worldData, Path worldFolder) {
        super(registries, worldData, worldFolder);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
