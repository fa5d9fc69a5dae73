// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension. Chunks the server has
// not sent read as empty.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final RegistryAccess registries;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, Holder<DimensionType> type, RegistryAccess registries) {
        super(dimension, type);
        this.registries = registries;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public long getGameTime() {
        // Fixed at 0 here, while Minecraft's client level reports the game time the server sent.
        return 0L;
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registries;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new LevelChunk(this, pos));
    }
}
