// Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a world can place, with
// the seeds and noise their placements read, and the concentric ring positions worked out from the
// ring seed (ring math only; the start is not moved toward a preferred biome).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final long concentricRingsSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> ringPositions = new HashMap<>();

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            long concentricRingsSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.concentricRingsSeed = concentricRingsSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    /** Keeps the sets with a structure that can start in a biome the source can give. */
    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed,
            BiomeSource biomeSource, HolderLookup<StructureSet> structureSets) {
        Set<Holder<Biome>> possible = biomeSource.possibleBiomes();
        List<Holder<StructureSet>> sets = structureSets.listElements()
                .filter(set -> set.value().structures().stream()
                        .anyMatch(entry -> entry.structure().value().biomes().stream().anyMatch(possible::contains)))
                .<Holder<StructureSet>>map(set -> set).toList();
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, seed, sets);
    }

    /** Every set, whatever its biomes, with no ring seed (flat worlds). */
    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long seed,
            BiomeSource biomeSource, List<Holder<StructureSet>> sets) {
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, 0L, List.copyOf(sets));
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
    public RandomState randomState() { return randomState; }
    public long getLevelSeed() { return levelSeed; }

    /** Blocks until the ring positions of this placement are known; null for a placement of no set here. */
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        CompletableFuture<List<ChunkPos>> future;
        synchronized (ringPositions) {
            future = ringPositions.get(placement);
            if (future == null) {
                boolean known = possibleStructureSets.stream().anyMatch(set -> set.value().placement() == placement);
                if (!known) return null;
                future = generateRingPositions(possibleStructureSets.stream()
                        .filter(set -> set.value().placement() == placement).findFirst().orElseThrow(), placement);
                ringPositions.put(placement, future);
            }
        }
        return future.join();
    }

    /**
     * Rings of starts around the origin: the first ring at 4 to 6 times the distance (in chunks),
     * each further ring 6 distances out, spread starts per ring, the spread growing ring by ring.
     */
    private CompletableFuture<List<ChunkPos>> generateRingPositions(Holder<StructureSet> set,
            ConcentricRingsStructurePlacement placement) {
        if (placement.count() == 0) return CompletableFuture.completedFuture(List.of());
        int distance = placement.distance();
        int count = placement.count();
        int spread = placement.spread();
        RandomSource random = RandomSource.create(concentricRingsSeed);
        double angle = random.nextDouble() * Math.PI * 2.0;
        int placed = 0;
        int ring = 0;
        List<ChunkPos> positions = new ArrayList<>(count);
        for (int n = 0; n < count; n++) {
            // The game forks this random once per start to search for a nearby preferred biome,
            // and each fork draws from it, so the radius and angle draws here follow a different
            // sequence and give other positions for the same seed.
            double radius = 4 * distance + distance * ring * 6 + (random.nextDouble() - 0.5) * distance * 2.5;
            positions.add(new ChunkPos((int) Math.round(Math.cos(angle) * radius),
                    (int) Math.round(Math.sin(angle) * radius)));
            angle += Math.PI * 2.0 / spread;
            if (++placed == spread) {
                ring++;
                placed = 0;
                spread += 2 * spread / (ring + 1);
                spread = Math.min(spread, count - n);
                angle += random.nextDouble() * Math.PI * 2.0;
            }
        }
        return CompletableFuture.supplyAsync(() -> List.copyOf(positions), Util.backgroundExecutor());
    }

    /** True when a start of the set lies within range chunks of (x, z). */
    public boolean hasStructureChunkInRange(Holder<StructureSet> set, int x, int z, int range) {
        StructurePlacement placement = set.value().placement();
        for (int dz = -range; dz <= range; dz++)
            for (int dx = -range; dx <= range; dx++)
                if (placement.isStructureChunk(this, x + dx, z + dz)) return true;
        return false;
    }
}
