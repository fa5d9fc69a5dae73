/*
 * Terrain edits and construction clearances for a prepared capital site, applied at world
 * generation and saved with the structure. Both constructors derive the bounding box from the
 * clearances and edits, then validate size, bounds and edit depth. Saving writes each edit as four
 * ints and each clearance as six. postProcess applies each edit whose column lies in the chunk
 * being decorated, cutting the column to air or filling it, then re-laying a natural top block.
 */
package garsavex.worldgen.structures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** Persisted shallow terrain edits and construction clearances for a prepared capital site. */
public final class CapitalPreparationPiece extends StructurePiece {
    /**
     * Floor and ceiling are inclusive, so one clearance spans at most 41 layers.
     */
    record Clearance(CapitalSiteGrading.Rect area, int floor, int ceiling) {
        Clearance {
            if (floor > ceiling || ceiling - floor > 40) throw new IllegalArgumentException("Invalid construction clearance");
        }

        boolean contains(BlockPos position) {
            return position.getY() >= floor && position.getY() <= ceiling
                    && area.contains(position.getX(), position.getZ());
        }

        /**
         * Origins from eight blocks below the floor up to the ceiling count, if they lie within 12
         * blocks of the area by its distance measure.
         */
        boolean mayTouchTree(BlockPos origin) {
            return origin.getY() >= floor - 8 && origin.getY() <= ceiling
                    && area.distance(origin.getX(), origin.getZ()) <= 12;
        }
    }

    /**
     * Saved pieces are rebuilt through the private CompoundTag constructor.
     */
    public static final StructurePieceType TYPE = (StructurePieceType.ContextlessType) CapitalPreparationPiece::new;
    private static final int MAX_EDITS = 12_000;
    private static final int MAX_CLEARANCES = 16;
    private final List<CapitalSiteGrading.Edit> edits;
    private final List<Clearance> clearances;

    CapitalPreparationPiece(List<CapitalSiteGrading.Edit> edits, List<Clearance> clearances) {
        // The box is computed before the fields exist; validate() then recomputes it from the
        // copied lists.
        super(TYPE, 0, bounds(edits, clearances));
        this.edits = List.copyOf(edits);
        this.clearances = List.copyOf(clearances);
        validate();
    }

    private CapitalPreparationPiece(CompoundTag nbt) {
        super(TYPE, nbt);
        int[] editValues = nbt.getIntArray("Edits");
        int[] clearanceValues = nbt.getIntArray("Clearance");
        // The arrays must split exactly into 4-int edits and 6-int clearances, capped at 48,000
        // and 96 ints.
        if (editValues.length % 4 != 0 || editValues.length > MAX_EDITS * 4
                || clearanceValues.length % 6 != 0 || clearanceValues.length > MAX_CLEARANCES * 6)
            throw new IllegalArgumentException("Invalid saved capital preparation size");
        var loadedEdits = new ArrayList<CapitalSiteGrading.Edit>(editValues.length / 4);
        for (int i = 0; i < editValues.length; i += 4) loadedEdits.add(new CapitalSiteGrading.Edit(
                editValues[i], editValues[i + 1], editValues[i + 2], editValues[i + 3]));
        var loadedClearances = new ArrayList<Clearance>(clearanceValues.length / 6);
        // The field order west, north, east, south, floor, ceiling matches addAdditionalSaveData.
        for (int i = 0; i < clearanceValues.length; i += 6) {
            var area = new CapitalSiteGrading.Rect(clearanceValues[i], clearanceValues[i + 1],
                    clearanceValues[i + 2], clearanceValues[i + 3]);
            loadedClearances.add(new Clearance(area, clearanceValues[i + 4], clearanceValues[i + 5]));
        }
        edits = List.copyOf(loadedEdits);
        clearances = List.copyOf(loadedClearances);
        validate();
    }

    private void validate() {
        // Recomputing the bounds rejects saved data whose stored box disagrees with its contents.
        if (edits.size() > MAX_EDITS || clearances.isEmpty() || clearances.size() > MAX_CLEARANCES
                || !bounds(edits, clearances).equals(getBoundingBox()))
            throw new IllegalArgumentException("Invalid capital preparation piece bounds");
        for (var edit : edits) {
            // Heights stay within -64..319, and a column may be cut by at most 3 or raised by at
            // most 2; an edit from 70 to 66 is rejected.
            if (edit.from() < -64 || edit.from() > 319 || edit.to() < -64 || edit.to() > 319
                    || edit.to() - edit.from() < -3
                    || edit.to() - edit.from() > 2)
                throw new IllegalArgumentException("Saved capital preparation exceeds the shallow edit limit");
        }
    }

    List<Clearance> clearances() { return clearances; }

    private static BoundingBox bounds(List<CapitalSiteGrading.Edit> edits, List<Clearance> clearances) {
        if (clearances.isEmpty()) throw new IllegalArgumentException("Construction requires a bounded clearance");
        // Seeded with extreme values so the first clearance sets every bound; bounds() throws on
        // an empty clearance list before this point.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (var clearance : clearances) {
            var area = clearance.area();
            minX = Math.min(minX, area.west());
            minY = Math.min(minY, clearance.floor());
            minZ = Math.min(minZ, area.north());
            // Area east and south are exclusive, so the inclusive box ends one block earlier.
            maxX = Math.max(maxX, area.east() - 1);
            maxY = Math.max(maxY, clearance.ceiling());
            maxZ = Math.max(maxZ, area.south() - 1);
        }
        for (var edit : edits) {
            minX = Math.min(minX, edit.x());
            // Both edit heights are included, so the box covers cleared air as well as raised
            // tops.
            minY = Math.min(minY, Math.min(edit.from(), edit.to()));
            minZ = Math.min(minZ, edit.z());
            maxX = Math.max(maxX, edit.x());
            maxY = Math.max(maxY, Math.max(edit.from(), edit.to()));
            maxZ = Math.max(maxZ, edit.z());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag nbt) {
        var values = new int[edits.size() * 4];
        for (int i = 0; i < edits.size(); i++) {
            var edit = edits.get(i);
            int base = i * 4;
            values[base] = edit.x();
            values[base + 1] = edit.z();
            values[base + 2] = edit.from();
            values[base + 3] = edit.to();
        }
        var clearanceValues = new int[clearances.size() * 6];
        for (int i = 0; i < clearances.size(); i++) {
            var clearance = clearances.get(i);
            int base = i * 6;
            clearanceValues[base] = clearance.area().west();
            clearanceValues[base + 1] = clearance.area().north();
            clearanceValues[base + 2] = clearance.area().east();
            clearanceValues[base + 3] = clearance.area().south();
            clearanceValues[base + 4] = clearance.floor();
            clearanceValues[base + 5] = clearance.ceiling();
        }
        nbt.putIntArray("Edits", values);
        nbt.putIntArray("Clearance", clearanceValues);
    }

    @Override
    public void postProcess(WorldGenLevel world, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        for (var edit : edits) {
            // postProcess runs once per chunk, so only columns inside this chunk's box are edited
            // here, and each column is edited once.
            if (!chunkBox.intersects(edit.x(), edit.z(), edit.x(), edit.z())) continue;
            var position = new BlockPos.MutableBlockPos(edit.x(), edit.from(), edit.z());
            var originalTop = world.getBlockState(position);
            // The old top is read before any change; naturalCover keeps the listed natural blocks
            // and turns anything else into dirt.
            var top = naturalCover(originalTop);
            if (edit.to() < edit.from()) {
                // Cut: clear the column above the new top.
                for (int y = edit.from(); y > edit.to(); y--) {
                    // Flag 2 sends the change to clients without neighbour updates.
                    world.setBlock(position.setY(y), Blocks.AIR.defaultBlockState(), 2);
                }
            } else {
                var fill = top.is(Blocks.GRASS_BLOCK) ? Blocks.DIRT.defaultBlockState() : top;
                // Example: from 70 to 72 fills 71 and places the top at 72, with grass becoming
                // dirt underneath. When from equals to, no loop runs and only the top is
                // rewritten.
                for (int y = edit.from() + 1; y < edit.to(); y++) world.setBlock(position.setY(y), fill, 2);
            }
            world.setBlock(position.setY(edit.to()), top, 2);
        }
    }

    private static BlockState naturalCover(BlockState original) {
        if (original.is(Blocks.GRASS_BLOCK) || original.is(Blocks.DIRT) || original.is(Blocks.STONE)
                || original.is(Blocks.SAND) || original.is(Blocks.RED_SAND) || original.is(Blocks.SANDSTONE)
                || original.is(Blocks.RED_SANDSTONE) || original.is(Blocks.COARSE_DIRT)
                || original.is(Blocks.GRAVEL) || original.is(Blocks.PODZOL)) return original;
        return Blocks.DIRT.defaultBlockState();
    }
}
