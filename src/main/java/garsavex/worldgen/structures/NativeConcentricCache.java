/*
 * Memoizes concentric-ring structure positions per RandomState and level seed, but only on a
 * thread inside a NativeVillageHeights query scope. Elsewhere get returns null and put does
 * nothing, so null from get just means nothing is cached.
 */
package garsavex.worldgen.structures;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public final class NativeConcentricCache {
	private record Key(long seed, ConcentricRingsStructurePlacement placement) {}
	/**
	 * Weak keys let a RandomState's entries go once it is no longer reachable. The explicit locks
	 * below are needed because each two-level lookup spans several map calls.
	 */
	private static final Map<RandomState, Map<Key, List<ChunkPos>>> CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());

	private NativeConcentricCache() {}

	public static List<ChunkPos> get(ChunkGeneratorStructureState calculator,
			ConcentricRingsStructurePlacement placement) {
		if (!NativeVillageHeights.planningQueriesActive()) return null;
		synchronized (CACHE) {
			Map<Key, List<ChunkPos>> values = CACHE.get(calculator.randomState());
			return values == null ? null : values.get(new Key(calculator.getLevelSeed(), placement));
		}
	}

	public static void put(ChunkGeneratorStructureState calculator,
			ConcentricRingsStructurePlacement placement, List<ChunkPos> positions) {
		if (!NativeVillageHeights.planningQueriesActive()) return;
		synchronized (CACHE) {
			// Stores an immutable copy, so later changes to the caller's list cannot alter cached
			// results.
			CACHE.computeIfAbsent(calculator.randomState(), n -> new HashMap<>())
					.put(new Key(calculator.getLevelSeed(), placement), List.copyOf(positions));
		}
	}
}
