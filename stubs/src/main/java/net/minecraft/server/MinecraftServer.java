// Stand-in for Minecraft's MinecraftServer: creates a level for each dimension of its registries, picks the
// initial spawn of a new world, and runs queued tasks on its own thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final LayeredRegistryAccess<RegistryLayer> registries;
    private final WorldData worldData;
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private net.minecraft.server.players.PlayerList playerList;

    public MinecraftServer(LayeredRegistryAccess<RegistryLayer> registries, WorldData worldData, Path worldFolder) {
        this.registries = registries;
        this.worldData = worldData;
        this.worldFolder = worldFolder;
    }

    /** Creates the levels, as the game does when a world is opened. */
    public void loadLevel() {
        createLevels(ChunkProgressListener.NONE);
    }

    protected void createLevels(ChunkProgressListener progress) {
        Registry<LevelStem> stems = registries.compositeAccess().registryOrThrow(Registries.LEVEL_STEM);
        ServerLevelData data = worldData.overworldData();
        long seed = worldData.worldGenOptions().seed();
        LevelStem overworldStem = stems.get(LevelStem.OVERWORLD);
        if (overworldStem == null) throw new IllegalStateException("Overworld settings missing");
        ServerLevel overworld = new ServerLevel(this, data, Level.OVERWORLD, overworldStem, seed);
        levels.put(Level.OVERWORLD, overworld);
        // NeoForge announces each level as it is made, before the new world's spawn is chosen.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(overworld));
        if (!data.isInitialized()) {
            setInitialSpawn(overworld, data, worldData.worldGenOptions().generateBonusChest(), false);
            data.setInitialized(true);
        }
        for (var holder : stems.holders().toList()) {
            if (holder.key().equals(LevelStem.OVERWORLD)) continue;
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, holder.key().location());
            levels.put(dimension, new ServerLevel(this, data, dimension, holder.value(), seed));
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(levels.get(dimension)));
        }
    }

    /** The surface at the world origin; a debug world spawns at y 64 there. */
    private static void setInitialSpawn(ServerLevel level, ServerLevelData data, boolean bonusChest, boolean debug) {
        if (debug) {
            data.setSpawn(new BlockPos(0, 64, 0), 0.0F);
            return;
        }
        // The bonusChest flag is ignored and the spawn is always the generator's surface height at
        // x 0, z 0; the game searches for a suitable spawn column near the origin and places the
        // chest when asked.
        int y = level.getChunkSource().getGenerator().getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE_WG, level,
                level.getChunkSource().randomState());
        data.setSpawn(new BlockPos(0, y, 0), 0.0F);
    }

    public synchronized net.minecraft.server.players.PlayerList getPlayerList() {
        if (playerList == null) playerList = new net.minecraft.server.players.PlayerList(this);
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public LayeredRegistryAccess<RegistryLayer> registries() {
        return registries;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries.compositeAccess();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public int getTickCount() {
        return tickCount;
    }

    public synchronized void tell(TickTask task) {
        tasks.add(task);
    }

    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick: the clock advances and queued tasks run. */
    public void tickServer() {
        // Only the tick count, the game time and the task queue advance here; the game's tick also
        // ticks every level, its entities and the players.
        tickCount++;
        ServerLevelData data = worldData.overworldData();
        data.setGameTime(data.getGameTime() + 1);
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
    }
}
