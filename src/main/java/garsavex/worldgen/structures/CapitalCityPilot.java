/*
 * Chooses a custom capital city layout family for a capital and checks whether a generated layout
 * fits its site. Two catalogs are read from bundled JSON resources on first use: a fixed version 1
 * family and an optional list of version 2 families. Malformed content in either becomes an
 * IllegalStateException while the catalog class initialises. family() picks a family from the
 * config. validateNaturalGround then checks the builder's pieces for count, projection and level,
 * checks the terrain under them, and looks for a walk-in tile beside the first piece. It returns
 * an empty string when the site passes, or a short reason code otherwise.
 */
package garsavex.worldgen.structures;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavex.config.CapitalSettlementConfig;
import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

final class CapitalCityPilot {
	private static final String STYLE_RESOURCE =
			"/data/garsavex/capital_styles/lowland_market_v1.json";
	private static final String EXPANSION_RESOURCE =
			"/data/garsavex/capital_styles/expansion_v2.json";
	private CapitalCityPilot() {}

	/**
	 * One layout family: the start pool it builds from, the country codes, native biome variants,
	 * capital ids and settlement size it serves, and the layout depth and exact piece count it
	 * must produce.
	 */
	record Family(String id, ResourceLocation startPool,
			Set<String> countries, Set<String> nativeVariants,
			Set<String> capitalIds,
			CapitalSettlementConfig.SettlementSize size,
			int depth, int expectedPieces) {
		/**
		 * Matches only when the selected size equals this family's size, the capital's country and
		 * the variant are both listed, and the family either names no capital ids or names this
		 * capital, so an empty capital id set acts as a wildcard.
		 */
		boolean covers(CapitalLocation capital, String variant,
				CapitalSettlementConfig.SettlementSize selected) {
			return selected == size && countries.contains(capital.country_code())
					&& nativeVariants.contains(variant) && (capitalIds.isEmpty()
							|| capitalIds.contains(capital.id()));
		}
	}

	/**
	 * Holder class, so the version 1 resource is parsed only when LOWLAND_MARKET is first read.
	 */
	private static final class Catalog {
		static final Family LOWLAND_MARKET = load();
		private static Family load() {
			try (InputStream input = CapitalCityPilot.class.getResourceAsStream(STYLE_RESOURCE)) {
				if (input == null) throw new IOException("Missing " + STYLE_RESOURCE);
				// Reading one byte past the 16384 limit tells an oversized resource apart from one
				// that is exactly at the limit.
				byte[] bytes = input.readNBytes(16385);
				if (bytes.length > 16384) throw new IOException("Capital style exceeds its size limit");
				JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
						.getAsJsonObject();
				if (root.get("policy_version").getAsInt() != 1)
					throw new IOException("Wrong capital style version");
				ResourceLocation pool = ResourceLocation.parse(root.get("start_pool").getAsString());
				if (!pool.equals(ResourceLocation.fromNamespaceAndPath(
						"garsavex", "capital_city/v1/lowland_market/start")))
					throw new IOException("Wrong start pool for the fixed version 1 layout");
				HashSet<String> countries = new HashSet<>();
				root.getAsJsonArray("country_codes").forEach(value -> countries.add(value.getAsString()));
				if (countries.isEmpty() || countries.size() > 16
						|| countries.stream().anyMatch(code -> !code.matches("[A-Z]{3}")))
					throw new IOException("Invalid country coverage for the capital style");
				HashSet<String> variants = new HashSet<>();
				root.getAsJsonArray("native_biome_variants").forEach(value -> variants.add(value.getAsString()));
				if (!variants.equals(Set.of("plains")))
					throw new IOException("Unsupported pilot biome variants");
				// Whatever else the resource holds, the version 1 family serves every capital in
				// its country list, only the COMPACT size, with depth 2 and exactly 7 pieces.
				return new Family("lowland_market_v1", pool, Set.copyOf(countries),
						Set.copyOf(variants), Set.of(),
						CapitalSettlementConfig.SettlementSize.COMPACT, 2, 7);
			} catch (IOException | RuntimeException failure) {
				// The failure escapes a static initializer, so the holder class fails to
				// initialise and every later read of it fails too.
				throw new IllegalStateException("Cannot read saved capital city style version 1", failure);
			}
		}
	}

	private static final class ExpansionCatalog {
		static final List<Family> FAMILIES = load();

		private static List<Family> load() {
			try (InputStream input = CapitalCityPilot.class.getResourceAsStream(EXPANSION_RESOURCE)) {
				// Unlike version 1, a missing expansion resource is allowed; it yields no version
				// 2 families, so family() falls through to the version 1 catalog.
				if (input == null) return List.of();
				byte[] bytes = input.readNBytes(32769);
				if (bytes.length > 32768) throw new IOException("Expansion capital style exceeds its size limit");
				JsonObject root = JsonParser.parseString(
						new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
				if (root.get("policy_version").getAsInt() != 2)
					throw new IOException("Wrong expansion style policy");
				JsonArray families = root.getAsJsonArray("families");
				if (families.size() > 32) throw new IOException("Too many expansion style profiles");
				ArrayList<Family> result = new ArrayList<>();
				HashSet<String> names = new HashSet<>();
				for (JsonElement item : families) {
					JsonObject object = item.getAsJsonObject();
					String id = object.get("id").getAsString();
					ResourceLocation start = ResourceLocation.parse(object.get("start_pool").getAsString());
					CapitalSettlementConfig.SettlementSize size =
							CapitalSettlementConfig.SettlementSize.valueOf(
									object.get("settlement_size").getAsString().toUpperCase(Locale.ROOT));
					int depth = object.get("layout_depth").getAsInt();
					int pieces = object.get("expected_pieces").getAsInt();
					Set<String> countries = readSet(object.getAsJsonArray("country_codes"));
					Set<String> variants = readSet(object.getAsJsonArray("native_biome_variants"));
					Set<String> capitals = object.has("capital_ids")
							? readSet(object.getAsJsonArray("capital_ids")) : Set.of();
					// A profile is rejected if its id is malformed or repeated, or its start pool
					// is outside garsavex capital_city/v2/.../start. It is also rejected if depth
					// is not 2 or 3, pieces fall outside 7 to 16, a COMPACT profile lacks exactly
					// 7 pieces, or a STANDARD one has 7 or fewer. Empty countries or variants and
					// malformed entries are rejected as well.
					if (!id.matches("[a-z0-9_]{1,64}") || !names.add(id)
							|| !start.getNamespace().equals("garsavex")
							|| !start.getPath().matches("capital_city/v2/[a-z0-9_/]+/start")
							|| depth < 2 || depth > 3 || pieces < 7 || pieces > 16
							|| size == CapitalSettlementConfig.SettlementSize.COMPACT && pieces != 7
							|| size == CapitalSettlementConfig.SettlementSize.STANDARD && pieces <= 7
							|| countries.isEmpty() || countries.stream()
									.anyMatch(country -> !country.matches("[A-Z]{3}"))
							|| variants.isEmpty() || !Set.of("plains", "taiga", "snowy",
									"desert", "savanna").containsAll(variants)
							|| capitals.stream().anyMatch(capital -> !capital.matches(
									"[a-zA-Z0-9_/-]{1,96}")))
						throw new IOException("Invalid expansion city family " + id);
					Family family = new Family(id, start, countries, variants, capitals, size, depth, pieces);
					// Two profiles clash when their sizes match and they share a country and a
					// variant, and either both are wildcards with no capital ids or their capital
					// ids share a value; a wildcard may overlap a capital-specific profile.
					for (Family previous : result) {
						if (previous.size() == size && intersects(previous.countries(), countries)
								&& intersects(previous.nativeVariants(), variants)
								&& (previous.capitalIds().isEmpty() && capitals.isEmpty()
								|| intersects(previous.capitalIds(), capitals)))
							throw new IOException("Ambiguous expansion city families "
									+ previous.id() + " and " + id);
					}
					result.add(family);
				}
				// Capital-specific profiles sort before wildcard ones because false orders before
				// true, then by id, so family() meets the most specific match first; for example,
				// a wildcard "a" and a capital-specific "b" end up ordered b, a.
				result.sort(Comparator
						.comparing((Family family) -> family.capitalIds().isEmpty())
						.thenComparing(Family::id));
				return List.copyOf(result);
			} catch (IOException | RuntimeException failure) {
				throw new IllegalStateException("Cannot read saved expansion capital styles", failure);
			}
		}

		private static Set<String> readSet(JsonArray values) throws IOException {
			// Rejects arrays of more than 64 entries and any repeated string instead of merging
			// duplicates.
			if (values.size() > 64) throw new IOException("Capital style field exceeds its size limit");
			HashSet<String> set = new HashSet<>();
			for (JsonElement value : values)
				if (!set.add(value.getAsString()))
					throw new IOException("Duplicate capital style field value");
			return Set.copyOf(set);
		}

		private static boolean intersects(Set<String> first, Set<String> second) {
			// Empty sets never intersect, so a wildcard profile never clashes with a
			// capital-specific one through this check.
			return first.stream().anyMatch(second::contains);
		}
	}

	/**
	 * Returns null when custom cities are off or no family covers the capital. With policy version
	 * 2 or later, expansion families are tried in their sorted order first, and the version 1
	 * family is the fallback for every policy version.
	 */
	static Family family(GarsaVexConfig config, CapitalLocation capital, String nativeVariant) {
		CapitalSettlementConfig options = config.villages().settlement();
		if (!options.customCities()) return null;
		if (options.policyVersion() >= 2) {
			for (Family family : ExpansionCatalog.FAMILIES)
				if (family.covers(capital, nativeVariant, options.settlementSize()))
					return family;
		}
		return Catalog.LOWLAND_MARKET.covers(capital, nativeVariant, options.settlementSize())
				? Catalog.LOWLAND_MARKET : null;
	}

	static String validateNaturalGround(GarsaVexConfig config, StructurePiecesBuilder collector,
			NativeVillageHeights heights, Family family) {
		List<StructurePiece> pieces = collector.build().pieces();
		// The layout must match the family before any terrain is read, and the first piece is
		// treated as the market plaza.
		if (!validLayout(pieces, family) || !(pieces.getFirst() instanceof PoolElementStructurePiece market)) {
			return "incomplete_custom_market_layout";
		}
		int baseY = market.getPosition().getY();
		int floorY = baseY + 1;
		// Terrain under every piece must lie between two blocks below the floor and the floor itself.
		for (StructurePiece piece : pieces) {
			var box = piece.getBoundingBox();
			for (int z = box.minZ(); z <= box.maxZ(); z++) {
				for (int x = box.minX(); x <= box.maxX(); x++) {
					// The heightmap gives the first free y, so subtracting 1 yields the top solid
					// block; with floorY 65, terrain from 63 to 65 passes, while 62 or 66 rejects
					// the site.
					int terrain = heights.height(x, z, Heightmap.Types.OCEAN_FLOOR_WG) - 1;
					if (terrain < floorY - 2 || terrain > floorY) return "custom_market_needs_site_preparation";
				}
			}
		}
		EarthGeoData data = EarthGeoData.require(config);
		return hasWalkInApproach(data, pieces, heights, market, floorY)
			? ""
			: "custom_market_has_no_walk_in_approach";
	}

	/**
	 * Requires exactly the family's piece count, with every piece a pool element at the first
	 * piece's base y and using rigid projection.
	 */
	static boolean validLayout(List<StructurePiece> pieces, Family family) {
		if (pieces.size() != family.expectedPieces()
				|| !(pieces.getFirst() instanceof PoolElementStructurePiece market)) return false;
		int baseY = market.getPosition().getY();
		for (StructurePiece piece : pieces) {
			if (!(piece instanceof PoolElementStructurePiece pool)
					|| pool.getPosition().getY() != baseY
					|| pool.getElement().getProjection() != StructureTemplatePool.Projection.RIGID)
				return false;
		}
		return true;
	}

	/**
	 * Scans the ring of tiles just outside the plaza's bounding box, first along its minimum and
	 * maximum z edges, then its x edges, and succeeds on the first tile approach() accepts;
	 * diagonal corner tiles are never checked.
	 */
	static boolean hasWalkInApproach(EarthGeoData data, List<StructurePiece> pieces,
			NativeVillageHeights heights, PoolElementStructurePiece market, int floorY) {
		var plaza = market.getBoundingBox();
		for (int x = plaza.minX(); x <= plaza.maxX(); x++) {
			if (approach(data, pieces, heights, x, plaza.minZ() - 1, floorY)
					|| approach(data, pieces, heights, x, plaza.maxZ() + 1, floorY)) return true;
		}
		for (int z = plaza.minZ(); z <= plaza.maxZ(); z++) {
			if (approach(data, pieces, heights, plaza.minX() - 1, z, floorY)
					|| approach(data, pieces, heights, plaza.maxX() + 1, z, floorY)) return true;
		}
		return false;
	}

	private static boolean approach(EarthGeoData data, List<StructurePiece> pieces,
			NativeVillageHeights heights, int x, int z, int floorY) {
		// The tile must lie inside the geographic data, be fully covered and be land, and it must
		// fall outside every piece's bounding box.
		if (!data.contains(x, z) || data.coverage(x, z) < 1.0d || !data.isLand(x, z)) return false;
		for (StructurePiece piece : pieces) {
			var b = piece.getBoundingBox();
			if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()) return false;
		}
		// Ground must be within one block of the floor, and the world surface heightmap must agree
		// with the ocean floor one, which rules out water or any other non-air block resting on
		// the ground at that tile.
		int ground = heights.height(x, z, Heightmap.Types.OCEAN_FLOOR_WG) - 1;
		return Math.abs(ground - floorY) <= 1
			&& heights.height(x, z, Heightmap.Types.WORLD_SURFACE_WG) - 1 == ground;
	}

}
