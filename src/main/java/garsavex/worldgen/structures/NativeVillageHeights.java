/*
 * Computes WORLD_SURFACE_WG and OCEAN_FLOOR_WG heights, and a shallow support depth, by running
 * the generator's own noise on a private NoiseChunk instead of generating chunks. Results are
 * cached inside one instance in plain HashMaps, per noise cell or per single column for sparse
 * queries. The withQueries method installs an instance as the current thread's scope. While that
 * scope is open, scopedHeight answers matching height queries from it and NativeConcentricCache is
 * active; outside a scope both give null.
 */
package garsavex.worldgen.structures;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Samples worldgen heightmaps directly from noise for the active chunk generator. */
public final class NativeVillageHeights {
	private static final ThreadLocal<NativeVillageHeights> QUERY_SCOPE = new ThreadLocal<>();

	public static boolean planningQueriesActive() { return QUERY_SCOPE.get() != null; }

	public <T> T withQueries(Supplier<T> action) {
		// Saves and restores any outer scope, so a nested call returns to it instead of clearing
		// it; the finally clause restores it even when the action throws.
		NativeVillageHeights before = QUERY_SCOPE.get();
		QUERY_SCOPE.set(this);
		try { return action.get(); }
		finally {
			if (before == null) QUERY_SCOPE.remove();
			else QUERY_SCOPE.set(before);
		}
	}

	public static Integer scopedHeight(NoiseBasedChunkGenerator generator, RandomState noise,
			LevelHeightAccessor world, int x, int z, Heightmap.Types type) {
		NativeVillageHeights active = QUERY_SCOPE.get();
		// Answers only for the exact generator and RandomState instances the scope was built with,
		// a world with the same vertical range, and the two worldgen heightmap types; anything
		// else gets null.
		if (active == null || active.generator != generator || active.noise != noise
				|| active.world.getMinBuildHeight() != world.getMinBuildHeight()
				|| active.world.getHeight() != world.getHeight()
				|| type != Heightmap.Types.WORLD_SURFACE_WG && type != Heightmap.Types.OCEAN_FLOOR_WG) return null;
		return active.height(x, z, type);
	}
	/** Beardifier marker decoded from an empty object, so no structure terrain adaptation applies. */
	private static final DensityFunctions.BeardifierOrMarker NO_ADAPTATION =
			(DensityFunctions.BeardifierOrMarker) DensityFunctions.BeardifierOrMarker.CODEC.codec().codec()
					.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
	private final NoiseBasedChunkGenerator generator;
	private final RandomState noise;
	private final LevelHeightAccessor world;
	private final int width;
	/**
	 * Keyed by the cell's minimum block corner packed with ChunkPos.asLong, used here only to pack
	 * two ints. Row 0 holds ocean-floor heights and row 1 world-surface heights, indexed dz *
	 * width + dx.
	 */
	private final Map<Long, int[][]> cells = new HashMap<>();
	/**
	 * Keyed by the exact block x and z; each entry holds the ocean-floor and world-surface height
	 * of one column.
	 */
	private final Map<Long, int[]> sparseColumns = new HashMap<>();
	private final Map<Long, int[][]> supportCells = new HashMap<>();
	/**
	 * Cap on how many solid blocks shallowSupport counts downward from the ocean floor.
	 */
	private static final int SUPPORT_DEPTH = 8;

	public NativeVillageHeights(NoiseBasedChunkGenerator generator, RandomState noise, LevelHeightAccessor world) {
		this.generator = generator;
		this.noise = noise;
		this.world = world;
		this.width = generator.generatorSettings().value().noiseSettings().getCellWidth();
	}

	public int height(int x, int z, Heightmap.Types type) {
		// Rounds down to the cell origin, also for negative coordinates: with width 4, x = -3
		// gives cx = -4 and a column offset of 1.
		int cx = Math.floorDiv(x, width) * width, cz = Math.floorDiv(z, width) * width;
		int[][] heights = cells.computeIfAbsent(ChunkPos.asLong(cx, cz), key -> sample(cx, cz, 0, -1));
		return heights[type == Heightmap.Types.OCEAN_FLOOR_WG ? 0 : 1][Math.floorMod(z, width) * width + Math.floorMod(x, width)];
	}

	int sparseHeight(int x, int z, Heightmap.Types type) {
		int cx = Math.floorDiv(x, width) * width, cz = Math.floorDiv(z, width) * width;
		int index = Math.floorMod(z, width) * width + Math.floorMod(x, width);
		int surface = type == Heightmap.Types.OCEAN_FLOOR_WG ? 0 : 1;
		// A fully sampled cell is reused. Otherwise only the requested column is sampled, and that
		// scan stops as soon as the one column is resolved.
		int[][] full = cells.get(ChunkPos.asLong(cx, cz));
		if (full != null) return full[surface][index];
		int[] column = sparseColumns.computeIfAbsent(ChunkPos.asLong(x, z), key -> {
			int[][] sampled = sample(cx, cz, 0, index);
			return new int[] { sampled[0][index], sampled[1][index] };
		});
		return column[surface];
	}

	int shallowSupport(int x, int z) {
		int cx = Math.floorDiv(x, width) * width, cz = Math.floorDiv(z, width) * width;
		int[][] heights = supportCells.computeIfAbsent(ChunkPos.asLong(cx, cz), key -> sample(cx, cz, SUPPORT_DEPTH, -1));
		// Row 2 holds the number of consecutive solid, fluid-free blocks from the ocean floor
		// downward: 1 to 8, or 0 when the column has no solid block.
		return heights[2][Math.floorMod(z, width) * width + Math.floorMod(x, width)];
	}

	/**
	 * Scans each column from the top of the clamped noise range downward, cell by cell and block
	 * by block, so the first hits are the highest. A requestedColumn of -1 means all width * width
	 * columns, otherwise only that index; a supportDepth of 0 leaves out the support row.
	 */
	private int[][] sample(int x, int z, int supportDepth, int requestedColumn) {
		var settings = generator.generatorSettings().value();
		var shape = settings.noiseSettings().clampToHeightAccessor(world);
		int vertical = shape.getCellHeight();
		int bottom = Math.floorDiv(shape.minY(), vertical);
		int count = Math.floorDiv(shape.height(), vertical);
		int[][] out = new int[supportDepth == 0 ? 2 : 3][width * width];
		// minBuildHeight marks an unset height, and a column with no hit keeps that value.
		Arrays.fill(out[0], world.getMinBuildHeight());
		Arrays.fill(out[1], world.getMinBuildHeight());
		// Counts unfinished columns; the loops stop once it reaches zero.
		int remaining = requestedColumn < 0 ? width * width : 1;
		boolean[] supportDone = supportDepth == 0 ? null : new boolean[width * width];
		var lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
		var fluid = new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
		// Below the lower of -54 and sea level the aquifer fluid is lava; above that, the default
		// fluid fills up to sea level.
		var levels = (Aquifer.FluidPicker) (bx, y, bz) -> y < Math.min(-54, settings.seaLevel()) ? lava : fluid;
		var sampler = new QuerySampler(noise, x, z, shape, settings, levels);
		sampler.initializeForFirstCellX();
		sampler.advanceCellX(0);
		for (int cell = count - 1; cell >= 0 && remaining > 0; cell--) {
			sampler.selectCellYZ(cell, 0);
			for (int dy = vertical - 1; dy >= 0 && remaining > 0; dy--) {
				int y = (bottom + cell) * vertical + dy;
				sampler.updateForY(y, (double) dy / vertical);
				for (int dx = 0; dx < width; dx++) {
					if (requestedColumn >= 0 && dx != requestedColumn % width) continue;
					sampler.updateForX(x + dx, (double) dx / width);
					for (int dz = 0; dz < width; dz++) {
						int i = dz * width + dx;
						// A column is skipped once finished: in height mode when its ocean floor
						// is set, in support mode when its support count is done.
						if ((requestedColumn >= 0 && i != requestedColumn)
								|| (supportDone == null ? out[0][i] != world.getMinBuildHeight() : supportDone[i]))
							continue;
						sampler.updateForZ(z + dz, (double) dz / width);
						BlockState state = sampler.state();
						// A null state from the sampler stands for the settings' default block.
						if (state == null) state = settings.defaultBlock();
						boolean solid = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)
								&& (supportDone == null || state.getFluidState().isEmpty());
						if (out[0][i] == world.getMinBuildHeight()) {
							if (out[1][i] == world.getMinBuildHeight()
									&& Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state))
								out[1][i] = y + 1;
							if (solid) {
								out[0][i] = y + 1;
								if (supportDone == null) remaining--;
								else out[2][i] = 1;
							}
						} else if (!solid || ++out[2][i] >= supportDepth) {
							supportDone[i] = true;
							remaining--;
						}
					}
				}
			}
		}
		sampler.stopInterpolation();
		return out;
	}

	/**
	 * Exists to reach NoiseChunk's protected interpolated block state; the cell count of 1 sizes
	 * it to a single noise cell horizontally.
	 */
	private static final class QuerySampler extends NoiseChunk {
		QuerySampler(RandomState noise, int x, int z, NoiseSettings shape,
				NoiseGeneratorSettings settings, Aquifer.FluidPicker levels) {
			super(1, noise, x, z, shape, NO_ADAPTATION, settings, levels, Blender.empty());
		}

		BlockState state() { return getInterpolatedState(); }
	}
}
