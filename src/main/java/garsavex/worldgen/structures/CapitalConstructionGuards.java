/*
 * Keeps decoration features out of areas that capital preparation pieces have cleared.
 * generateFeatures collects the clearances of nearby geographic village starts that overlap the
 * chunk's writable area. When there are any, it runs decoration inside a per-thread scope holding
 * them. placeFeature marks that scope while a single feature runs, and the two block checks answer
 * only inside a marked scope for the same world. A global counter lets the checks return early
 * when no thread has a scope open.
 */
package garsavex.worldgen.structures;

import garsavex.worldgen.EarthBiomeSource;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class CapitalConstructionGuards {
	private record Scope(WorldGenLevel world,
			List<CapitalPreparationPiece.Clearance> clearances, boolean placingFeature) {}

	/**
	 * Per-thread state, so concurrent generation threads keep separate clearances.
	 */
	private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();
	/**
	 * Number of open decoration scopes across all threads; while it is zero, the checks skip the
	 * thread-local lookup.
	 */
	private static final AtomicInteger ACTIVE = new AtomicInteger();

	private CapitalConstructionGuards() {}

	public static boolean active() {
		return ACTIVE.get() != 0;
	}

	public static void generateFeatures(ChunkGenerator generator, WorldGenLevel world,
			ChunkAccess chunk, StructureManager structures) {
		// Decoration runs unguarded unless the biome source is the Earth one, structures generate,
		// some capital is enabled, and site preparation is on for cities or airfields.
		if (!(generator.getBiomeSource() instanceof EarthBiomeSource earth)
				|| !structures.shouldGenerateStructures()
				|| !earth.config().villages().anyCapitalEnabled()
				|| !(earth.config().villages().settlement().customCities()
						&& earth.config().villages().settlement().prepareCitySites()
						|| earth.config().villages().settlement().starterAirfields()
								&& earth.config().villages().settlement().prepareAirfieldSites())) {
			generator.applyBiomeDecoration(world, chunk, structures);
			return;
		}
		var starts = new HashSet<StructureStart>();
		ChunkPos center = chunk.getPos();
		for (int dz = -1; dz <= 1; dz++) {
			for (int dx = -1; dx <= 1; dx++) {
				ChunkPos neighbor = new ChunkPos(center.x + dx, center.z + dz);
				var references = world.getChunk(neighbor.x, neighbor.z).getAllReferences();
				references.forEach((structure, positions) -> {
					if (!(structure instanceof GeographicVillageStructure)) return;
					var local = new LongOpenHashSet();
					positions.forEach(position -> {
						// Only start positions within 8 chunks of this chunk, by chessboard
						// distance, are resolved into starts.
						if (center.getChessboardDistance(new ChunkPos(position)) <= 8) {
							local.add(position);
						}
					});
					structures.fillStartsForStructure(structure, local, starts::add);
				});
			}
		}
		var clearances = new ArrayList<CapitalPreparationPiece.Clearance>();
		// Covers this chunk plus 16 blocks on every side; a chunk starting at block 0 gives the
		// rectangle from -16 to 32 on both axes.
		var writable = new CapitalSiteGrading.Rect(center.getMinBlockX() - 16,
				center.getMinBlockZ() - 16, center.getMinBlockX() + 32, center.getMinBlockZ() + 32);
		for (StructureStart start : starts) {
			for (StructurePiece piece : start.getPieces()) {
				if (!(piece instanceof CapitalPreparationPiece preparation)) continue;
				for (CapitalPreparationPiece.Clearance clearance : preparation.clearances()) {
					if (clearance.area().intersects(writable)) clearances.add(clearance);
				}
			}
		}
		if (clearances.isEmpty()) {
			generator.applyBiomeDecoration(world, chunk, structures);
			return;
		}
		Scope previous = SCOPE.get();
		ACTIVE.incrementAndGet();
		SCOPE.set(new Scope(world, List.copyOf(clearances), false));
		try {
			generator.applyBiomeDecoration(world, chunk, structures);
		} finally {
			// Restoring instead of clearing keeps an outer scope intact if decoration re-enters on
			// this thread.
			if (previous == null) SCOPE.remove();
			else SCOPE.set(previous);
			ACTIVE.decrementAndGet();
		}
	}

	public static boolean placeFeature(WorldGenLevel world, BooleanSupplier generate) {
		if (ACTIVE.get() == 0) return generate.getAsBoolean();
		Scope current = SCOPE.get();
		if (current == null || current.world() != world) return generate.getAsBoolean();
		// Write checks apply only while this flag is set, so blocks placed outside feature
		// placement are not filtered.
		SCOPE.set(new Scope(world, current.clearances(), true));
		try {
			return generate.getAsBoolean();
		} finally {
			SCOPE.set(current);
		}
	}

	public static boolean blocksFeatureWrite(WorldGenLevel world, BlockPos position) {
		Scope scope = placement(world);
		if (scope == null) return false;
		for (CapitalPreparationPiece.Clearance clearance : scope.clearances()) {
			if (clearance.contains(position)) return true;
		}
		return false;
	}

	public static boolean blocksWholeTree(WorldGenLevel world, BlockPos origin) {
		Scope scope = placement(world);
		if (scope == null) return false;
		for (CapitalPreparationPiece.Clearance clearance : scope.clearances()) {
			if (clearance.mayTouchTree(origin)) return true;
		}
		return false;
	}

	private static Scope placement(WorldGenLevel world) {
		if (ACTIVE.get() == 0) return null;
		Scope scope = SCOPE.get();
		return scope == null || scope.world() != world || !scope.placingFeature()
				? null : scope;
	}

}
