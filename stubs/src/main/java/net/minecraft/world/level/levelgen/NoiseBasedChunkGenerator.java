// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from the seeded final density (default block
// where positive, the aquifer's fluid or air elsewhere), then the surface rule applied down each column's
// top run of default blocks. Heights are found by scanning the column from the top.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(NoiseBasedChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings))
            .apply(i, NoiseBasedChunkGenerator::new));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** Below min(-54, sea level) lava; elsewhere the default fluid up to sea level. */
    private static Aquifer.FluidPicker globalFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
        return (x, y, z) -> y < Math.min(-54, settings.seaLevel()) ? lava : sea;
    }

    /** Visits every block of a 16x16 area top-down, cell by cell, as the game's sampler walks. */
    private interface BlockVisitor {
        /** @return false to stop the column pass */
        boolean visit(int x, int y, int z, BlockState state);
    }

    private void sample(RandomState randomState, int minX, int minZ, int onlyX, int onlyZ, BlockVisitor visitor) {
        NoiseGeneratorSettings config = settings.value();
        NoiseSettings shape = config.noiseSettings();
        int width = shape.getCellWidth(), height = shape.getCellHeight();
        int cellsXZ = 16 / width, cellsY = shape.height() / height, bottom = Math.floorDiv(shape.minY(), height);
        // Always passes the beardifier marker and an empty blender, so structures never reshape
        // terrain here; the game's fillFromNoise builds a Beardifier from the chunk's structures
        // and uses the given blender.
        NoiseChunk sampler = new NoiseChunk(cellsXZ, randomState, minX, minZ, shape, DensityFunctions.BeardifierMarker.INSTANCE,
                config, globalFluidPicker(config), Blender.empty());
        sampler.initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < cellsXZ; cellX++) {
                sampler.advanceCellX(cellX);
                for (int cellZ = 0; cellZ < cellsXZ; cellZ++) {
                    for (int cellY = cellsY - 1; cellY >= 0; cellY--) {
                        sampler.selectCellYZ(cellY, cellZ);
                        for (int localY = height - 1; localY >= 0; localY--) {
                            int y = (bottom + cellY) * height + localY;
                            sampler.updateForY(y, (double) localY / height);
                            for (int localX = 0; localX < width; localX++) {
                                int x = minX + cellX * width + localX;
                                if (onlyX != Integer.MIN_VALUE && x != onlyX) continue;
                                sampler.updateForX(x, (double) localX / width);
                                for (int localZ = 0; localZ < width; localZ++) {
                                    int z = minZ + cellZ * width + localZ;
                                    if (onlyZ != Integer.MIN_VALUE && z != onlyZ) continue;
                                    sampler.updateForZ(z, (double) localZ / width);
                                    BlockState state = sampler.getInterpolatedState();
                                    if (!visitor.visit(x, y, z, state == null ? config.defaultBlock() : state)) return;
                                }
                            }
                        }
                    }
                }
                sampler.swapSlices();
            }
        } finally {
            sampler.stopInterpolation();
        }
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structures, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        sample(randomState, pos.getMinBlockX(), pos.getMinBlockZ(), Integer.MIN_VALUE, Integer.MIN_VALUE, (x, y, z, state) -> {
            if (!state.isAir() && !chunk.isOutsideBuildHeight(y)) chunk.setBlockState(at.set(x, y, z), state, false);
            return true;
        });
        // Runs synchronously and returns an already completed future; the game fills the chunk's
        // sections on a background executor.
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Walks each column down, counting the depth below the last open block and remembering the water
     * surface above, and lets the surface rule replace default blocks.
     */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState randomState,
            ChunkAccess chunk) {
        NoiseGeneratorSettings config = settings.value();
        SurfaceRules.Context context = new SurfaceRules.Context(randomState, chunk,
                pos -> biomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, randomState.sampler()));
        // Only the surface rule is applied; the game's SurfaceSystem also adds eroded badlands
        // pillars and frozen-ocean icebergs, which this walk leaves out.
        SurfaceRules.SurfaceRule rule = config.surfaceRule().apply(context);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        ChunkPos pos = chunk.getPos();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.getMinBlockX() + lx, z = pos.getMinBlockZ() + lz;
                context.updateXZ(x, z);
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, lx, lz);
                int waterHeight = Integer.MIN_VALUE;
                int depth = 0;
                for (int y = top; y >= chunk.getMinBuildHeight(); y--) {
                    BlockState state = chunk.getBlockState(at.set(x, y, z));
                    if (state.isAir()) {
                        depth = 0;
                        waterHeight = Integer.MIN_VALUE;
                        continue;
                    }
                    if (!state.getFluidState().isEmpty()) {
                        if (waterHeight == Integer.MIN_VALUE) waterHeight = y + 1;
                        depth = 0;
                        continue;
                    }
                    depth++;
                    if (state != config.defaultBlock()) continue;
                    int below = 0;
                    while (below < 8 && chunk.getBlockState(at.set(x, y - below - 1, z)).blocksMotion()) below++;
                    context.updateY(depth, below + 1, waterHeight, x, y, z);
                    BlockState replaced = rule.tryApply(x, y, z);
                    if (replaced != null) chunk.setBlockState(at.set(x, y, z), replaced, false);
                    if (depth > 16) break;
                }
            }
        }
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int[] found = {Math.max(getMinY(), level.getMinBuildHeight())};
        sample(randomState, x & ~15, z & ~15, x, z, (bx, y, bz, state) -> {
            if (type.isOpaque().test(state)) {
                found[0] = y + 1;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
