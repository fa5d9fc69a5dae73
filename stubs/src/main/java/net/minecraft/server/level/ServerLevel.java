// Stand-in for Minecraft's ServerLevel: a dimension run by the server, its chunks generated on request by
// its stem's generator from the world seed.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData levelData;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();
    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager(this);
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem,
            long seed) {
        super(dimension, stem.type());
        this.server = server;
        this.levelData = levelData;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, stem.generator(), randomState(server.registryAccess(), stem.generator(), seed));
    }

    /** A noise generator's own settings seeded with the world seed; other generators get empty settings' noise. */
    private static RandomState randomState(RegistryAccess registries, ChunkGenerator generator, long seed) {
        HolderGetter<NormalNoise.NoiseParameters> noises = registries.<NormalNoise.NoiseParameters>lookup(Registries.NOISE)
                .<HolderGetter<NormalNoise.NoiseParameters>>map(lookup -> lookup)
                .orElse(key -> java.util.Optional.empty());
        // Any other generator, such as a flat one, throws here; the game gives such generators a
        // RandomState built from dummy noise settings.
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            throw new IllegalStateException("The stand-in server runs noise generators only");
        }
        NoiseGeneratorSettings settings = noise.generatorSettings().value();
        return RandomState.create(settings, noises, seed);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        levelData.setSpawn(pos, angle);
    }

    public BlockPos getSharedSpawnPos() {
        return levelData.getSpawnPos();
    }

    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return templates;
    }

    /** Every generated chunk ticks its entities here. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /** The biome the generator's source gives at the position's quart. */
    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        // The game reads the biome stored in the chunk through its biome manager, which jitters
        // the position between neighbouring quarts; here the source is sampled at the exact quart
        // each time.
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2,
                chunkSource.randomState().sampler());
    }

    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        // Entities are only stored: the game also refuses a duplicate UUID, fires the join event
        // and begins ticking the entity.
        return entities.add(entity);
    }

    /** Collision boxes of the blocks the box overlaps, each moved to its block. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(net.minecraft.world.entity.Entity entity,
            net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (getBlockState(pos.set(x, y, z)).getCollisionShape(this, pos).isEmpty()) continue;
                    // Any non-empty collision shape counts as a full cube, so a slab or fence
                    // collides as one block; the game uses each block's real shape and also adds
                    // the world border.
                    net.minecraft.world.phys.AABB block = new net.minecraft.world.phys.AABB(x, y, z, x + 1, y + 1, z + 1);
                    if (block.intersects(box)) shapes.add(net.minecraft.world.phys.shapes.Shapes.create(block));
                }
            }
        }
        return shapes;
    }
}
