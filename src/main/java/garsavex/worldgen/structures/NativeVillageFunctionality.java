/*
 * Judges whether a jigsaw village layout can function on its own by counting beds and job-site
 * blocks in the templates its pieces place. The inspect method reads each piece's template id from
 * its encoded element. It scans that template once per template manager through the cache and
 * totals the counts into a Layout. The viable method then requires at least two beds and one
 * workstation. Any piece that is not a single-template pool element makes the whole layout
 * UNSUPPORTED, which is never viable.
 */
package garsavex.worldgen.structures;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Parses each distinct official piece once for functional self-sufficiency. */
final class NativeVillageFunctionality {
	private record Uses(int beds, int workstations) {}
	record Layout(int beds, int workstations, int residences, int usefulBuildings) {
		boolean viable() { return beds >= 2 && workstations >= 1; }
	}
	private static final Layout UNSUPPORTED = new Layout(0, 0, 0, 0);
	private static final Map<StructureTemplateManager, Map<ResourceLocation, Uses>> CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Block names without namespace that count as workstations.
	 */
	private static final Set<String> JOBS = Set.of("composter", "blast_furnace", "smoker",
			"lectern", "stonecutter", "cartography_table", "fletching_table", "smithing_table",
			"brewing_stand", "cauldron", "barrel", "grindstone", "loom");

	static Layout inspect(Structure.GenerationContext context, StructurePiecesBuilder pieces) {
		int beds = 0, jobs = 0, residences = 0, buildings = 0;
		var ops = RegistryOps.create(JsonOps.INSTANCE, context.registryAccess());
		for (StructurePiece piece : pieces.build().pieces()) {
			if (!(piece instanceof PoolElementStructurePiece pool)
					|| !(pool.getElement() instanceof SinglePoolElement single))
				return UNSUPPORTED;
			// The template id is taken from the "location" field of the element's encoded JSON; a
			// failed encode or a missing or non-string field makes the layout unsupported.
			var encoded = SinglePoolElement.CODEC.codec().encodeStart(ops, single).result();
			if (encoded.isEmpty()) return UNSUPPORTED;
			JsonElement location = encoded.get().getAsJsonObject().get("location");
			if (location == null || !location.isJsonPrimitive()) return UNSUPPORTED;
			ResourceLocation id = ResourceLocation.tryParse(location.getAsString());
			if (id == null) return UNSUPPORTED;
			Uses uses;
			synchronized (CACHE) {
				uses = CACHE.computeIfAbsent(context.structureTemplateManager(), k -> new HashMap<>())
						.computeIfAbsent(id, k -> inspect(context.structureTemplateManager(), k));
			}
			// Beds and workstations count from every piece, including roads and decorations.
			// Residences and useful buildings count only rigid minecraft house templates at least
			// five blocks tall. For example, such a house with two bed heads and a lectern adds 2
			// beds, 1 workstation, one residence and one building.
			beds += uses.beds(); jobs += uses.workstations();
			if (!id.getNamespace().equals("minecraft") || !enclosedHouseTemplate(id.getPath())
					|| pool.getElement().getProjection() != StructureTemplatePool.Projection.RIGID
					|| pool.getBoundingBox().getYSpan() < 5) continue;
			if (uses.beds() > 0) residences++;
			if (uses.beds() > 0 || uses.workstations() > 0) buildings++;
		}
		return new Layout(beds, jobs, residences, buildings);
	}

	/** Official house templates that are not farms, pens or accessories. */
	static boolean enclosedHouseTemplate(String path) {
		return path.contains("/houses/") && !path.contains("_farm_") && !path.contains("_pen_")
				&& !path.contains("_accessory_");
	}

	private static Uses inspect(StructureTemplateManager manager, ResourceLocation id) {
		var template = manager.get(id);
		if (template.isEmpty()) return new Uses(0, 0);
		CompoundTag nbt = template.get().save(new CompoundTag());
		// NBT type 10 selects compound entries; a template carrying several palettes under
		// "palettes" is not scanned and counts as having nothing.
		ListTag palette = nbt.getList("palette", 10);
		if (nbt.contains("palettes")) return new Uses(0, 0);
		ListTag blocks = nbt.getList("blocks", 10);
		int beds = 0, jobs = 0;
		for (int i = 0; i < blocks.size(); i++) {
			CompoundTag block = blocks.getCompound(i);
			// Each block's state index points into the palette; "minecraft:" is stripped so names
			// match JOBS and the _bed suffix.
			CompoundTag state = palette.getCompound(block.getInt("state"));
			String name = state.getString("Name").replace("minecraft:", "");
			// Only the head half is counted, so each two-block bed adds one.
			if (name.endsWith("_bed") && state.getCompound("Properties").getString("part").equals("head")) beds++;
			if (JOBS.contains(name)) jobs++;
		}
		return new Uses(beds, jobs);
	}
}
