/*
 * Checks whether a capital's planned pieces overlap ordinary structures that would start in nearby
 * chunks, returning a reason string on conflict or an empty string otherwise. check() builds the
 * pieces and passes their bounding boxes to checkBounds. checkBounds pads the boxes' chunk range
 * by 8 chunks and scans every possible structure set except geographic village placements. Plain
 * random-spread placements visit one potential chunk per cell through spreadCandidates, and all
 * other placements visit every chunk in the range. intersects generates each start once per
 * Checker and caches its adjusted piece boxes, so reusing one Checker for several capitals avoids
 * generating the same starts again.
 */
package garsavex.worldgen.structures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Rejects capitals whose pieces intersect ordinary native structures. */
public final class VillageStructureConflicts {
    /**
     * Returned as soon as the first overlapping start is found.
     */
    private static final String CONFLICT =
            "intersection_with_ordinary_native_structure_or_terrain_adaptation";

    private VillageStructureConflicts() {}

    /**
     * A new Checker is made per call, so its start cache is not shared between calls.
     */
    public static String check(Structure.GenerationContext context, StructurePiecesBuilder pieces) {
        return new Checker(context).check(pieces);
    }

    /** Caches generated starts so each structure and chunk is generated once per checker. */
    public static final class Checker {
        private final Structure.GenerationContext context;
        private final ChunkGeneratorStructureState calculator;
        private record Key(Structure structure, long chunk) {}
        /**
         * Invalid starts cache an empty list, so they are not generated again either.
         */
        private final Map<Key, List<BoundingBox>> starts = new HashMap<>();

        public Checker(Structure.GenerationContext context) {
            this.context = context;
            // The placement state is built from the context's random state, seed, biome source and
            // structure-set registry, so placements match that world.
            this.calculator = ChunkGeneratorStructureState.createForNormal(context.randomState(),
                    context.seed(), context.biomeSource(), context.registryAccess().lookupOrThrow(
                            Registries.STRUCTURE_SET));
        }

        public String check(StructurePiecesBuilder pieces) {
            return checkBounds(pieces.build().pieces().stream()
                    .map(StructurePiece::getBoundingBox).toList());
        }

        String checkBounds(List<BoundingBox> protectedVolumes) {
            // Without any pieces there is nothing to protect, so the result is no conflict.
            if (protectedVolumes.isEmpty()) return "";
            BoundingBox box = BoundingBox.encapsulatingBoxes(protectedVolumes).orElseThrow();
            // Padding of 8 chunks catches starts whose pieces reach in from outside; a box with
            // minX 100 is in chunk 6, so the scan begins at chunk -2.
            int minX = Math.floorDiv(box.minX(), 16) - 8;
            int minZ = Math.floorDiv(box.minZ(), 16) - 8;
            int maxX = Math.floorDiv(box.maxX(), 16) + 8;
            int maxZ = Math.floorDiv(box.maxZ(), 16) + 8;
            for (var entry : calculator.possibleStructureSets()) {
                StructureSet set = entry.value();
                StructurePlacement placement = set.placement();
                if (placement instanceof GeographicVillagePlacement) continue;
                if (placement instanceof RandomSpreadStructurePlacement spread
                        && spread.getClass() == RandomSpreadStructurePlacement.class && spread.spacing() > 1) {
                    for (ChunkPos pos : spreadCandidates(spread, context.seed(), minX, minZ, maxX, maxZ)) {
                        if (intersects(set, pos.x, pos.z, protectedVolumes)) return CONFLICT;
                    }
                    continue;
                }
                // The full scan checks every chunk in the padded range and relies on
                // isStructureChunk to filter them.
                for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++)
                    if (intersects(set, x, z, protectedVolumes)) return CONFLICT;
            }
            return "";
        }

        private boolean intersects(StructureSet set, int x, int z, List<BoundingBox> protectedVolumes) {
            // The cheap placement test runs first, so structures are generated only in chunks
            // where they could start.
            if (!set.placement().isStructureChunk(calculator, x, z)) return false;
            ChunkPos chunk = new ChunkPos(x, z);
            for (StructureSet.StructureSelectionEntry weighted : set.structures()) {
                Structure structure = weighted.structure().value();
                List<BoundingBox> boxes = starts.computeIfAbsent(new Key(structure, chunk.toLong()), key -> {
                    StructureStart start = structure.generate(context.registryAccess(), context.chunkGenerator(),
                            context.biomeSource(), context.randomState(), context.structureTemplateManager(),
                            context.seed(), chunk, 0, context.heightAccessor(), structure.biomes()::contains);
                    return start.isValid() ? start.getPieces().stream()
                            .map(piece -> structure.adjustBoundingBox(piece.getBoundingBox())).toList()
                            : List.of();
                });
                if (boxes.stream().anyMatch(box -> protectedVolumes.stream().anyMatch(volume -> volume.intersects(box))))
                    return true;
            }
            return false;
        }
    }

    /** Lists each spread cell's potential start chunk inside the given chunk range, sorted by z then x. */
    static List<ChunkPos> spreadCandidates(RandomSpreadStructurePlacement placement,
                                           long seed, int minX, int minZ, int maxX, int maxZ) {
        int spacing = placement.spacing();
        ArrayList<ChunkPos> candidates = new ArrayList<>();
        // Cells come from floorDiv, so negative chunks map correctly: with spacing 32, chunk -10
        // lies in cell -1, whose origin is chunk -32.
        for (int cellZ = Math.floorDiv(minZ, spacing); cellZ <= Math.floorDiv(maxZ, spacing); cellZ++)
            for (int cellX = Math.floorDiv(minX, spacing); cellX <= Math.floorDiv(maxX, spacing); cellX++) {
                ChunkPos pos = placement.getPotentialStructureChunk(seed, cellX * spacing, cellZ * spacing);
                // A cell's potential chunk can fall outside the requested range when the cell
                // extends past it, so those chunks are dropped.
                if (pos.x >= minX && pos.x <= maxX && pos.z >= minZ && pos.z <= maxZ) candidates.add(pos);
            }
        // Sorting gives a fixed visiting order, so starts are generated in the same sequence on
        // every run.
        candidates.sort(Comparator.<ChunkPos>comparingInt(pos -> pos.z).thenComparingInt(pos -> pos.x));
        return candidates;
    }
}
