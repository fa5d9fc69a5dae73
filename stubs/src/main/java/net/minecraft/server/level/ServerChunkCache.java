// Stand-in for Minecraft's ServerChunkCache: a level's chunks, generated on first request (structure starts,
// terrain from the generator's noise, then its surface) and kept in memory.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Integer> tickets = new ConcurrentHashMap<>();
    private ChunkGeneratorStructureState structureState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** Tickets by chunk; a ticketed chunk is simply one that stays generated, as every chunk here does. */
    public <T> void addRegionTicket(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int distance, T value) {
        tickets.merge(pos.toLong(), 1, Integer::sum);
    }

    public <T> void removeRegionTicket(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int distance, T value) {
        tickets.computeIfPresent(pos.toLong(), (key, count) -> count > 1 ? count - 1 : null);
    }

    /** Players' chunk tracking is not modelled; moving a player loads nothing. */
    public void move(net.minecraft.server.level.ServerPlayer player) {
    }

    /** The chunk if it is already generated, else null. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // The status is ignored: a present chunk is always FULL and a load always yields a FULL
        // chunk, where the game can return a chunk at a lower status.
        LevelChunk chunk = getChunkNow(chunkX, chunkZ);
        if (chunk != null || !load) return chunk;
        return generate(chunkX, chunkZ);
    }

    private CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int chunkX, int chunkZ,
            ChunkStatus status, boolean load) {
        ChunkAccess chunk = getChunk(chunkX, chunkZ, status, load);
        return CompletableFuture.completedFuture(chunk == null ? ChunkResult.error("Chunk not there when requested")
                : ChunkResult.of(chunk));
    }

    private synchronized LevelChunk generate(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk existing = chunks.get(key);
        if (existing != null) return existing;
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
        // Biomes are sampled from the source on demand instead of being filled in a biomes step,
        // and carving, lighting and spawning steps are skipped, unlike the game's chunk pipeline.
        chunk.setBiomeResolver((x, y, z) -> generator.getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler()));
        StructureManager structures = new StructureManager(level);
        // Structure starts come first, from the sets the generator's state keeps (made once, as the
        // game's chunk map does; none when the level has no structure set registry).
        if (structureState == null) structureState = level.registryAccess().lookup(Registries.STRUCTURE_SET).map(sets ->
                ChunkGeneratorStructureState.createForNormal(randomState, level.getSeed(), generator.getBiomeSource(), sets)).orElse(null);
        if (structureState != null && level.getServer().getWorldData().worldGenOptions().generateStructures())
            generator.createStructures(level.registryAccess(), structureState, structures, chunk, level.getStructureManager());
        generator.fillFromNoise(Blender.empty(), randomState, structures, chunk).join();
        chunk.setPersistedStatus(ChunkStatus.NOISE);
        GenerationChunkHolder holder = new GenerationChunkHolder(chunk.getPos(), chunk);
        ChunkStep step = new ChunkStep(ChunkStatus.SURFACE, new ChunkDependencies(java.util.List.of(ChunkStatus.NOISE)),
                new ChunkDependencies(java.util.List.of(ChunkStatus.NOISE)));
        // The region holds only this chunk (radius 0), where the game's feature step gives a
        // region of the surrounding chunks as well.
        WorldGenRegion region = new WorldGenRegion(level, StaticCache2D.create(chunkX, chunkZ, 0, (x, z) -> holder), step, chunk);
        generator.buildSurface(region, structures, randomState, chunk);
        generator.applyBiomeDecoration(region, chunk, structures);
        chunk.setPersistedStatus(ChunkStatus.FULL);
        chunks.put(key, chunk);
        return chunk;
    }
}
