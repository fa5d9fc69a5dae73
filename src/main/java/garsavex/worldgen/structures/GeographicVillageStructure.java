/*
 * Places capital villages on the Earth world: a structure type keyed by one village style, whose
 * start exists in a chunk only where the village planner or site selector assigned a capital of
 * that style. With the native planner, the chunk is prepared and the planner recreates the layout.
 * Otherwise a vanilla jigsaw layout is grown from the style's town-center pool. That layout is
 * kept only if its anchor maps back within the search radius of the capital's coordinates and it
 * passes the terrain and conflict checks. Outcomes are recorded per capital in the placement
 * diagnostics, and findValidGenerationPoint relabels a validated layout that the base check then
 * drops.
 */
package garsavex.worldgen.structures;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthBiomeSource;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/** Root structure backed by the native global selector/planner. */
public final class GeographicVillageStructure extends Structure {
	/**
	 * The serialized form is the standard structure settings plus a required variant string;
	 * decoding goes through the constructor, so bad values fail there.
	 */
	public static final MapCodec<GeographicVillageStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			settingsCodec(i), Codec.STRING.fieldOf("variant").forGetter(s -> s.variant)).apply(i,
			GeographicVillageStructure::new));
	public static final StructureType<GeographicVillageStructure> TYPE = () -> CODEC;
	private final String variant;

	public GeographicVillageStructure(StructureSettings config, String variant) {
		super(config);
		this.variant = variant;
		// Rejects any style outside the five listed village styles and any terrain adaptation
		// other than none, so a bad entry fails when the structure is built rather than during
		// chunk generation.
		if (!Set.of("plains", "taiga", "snowy", "desert", "savanna").contains(variant) || config.terrainAdaptation() != TerrainAdjustment.NONE)
			throw new IllegalArgumentException("Capital villages require a native variant and terrain_adaptation=none");
	}

	@Override protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		// Outside an Earth biome source, or with new capital starts turned off, no chunk ever gets
		// a start.
		if (!(context.biomeSource() instanceof EarthBiomeSource source) || !source.config().villages().newCapitalStartsEnabled()) return Optional.empty();
		if (source.config().villages().usesNativePlanner()) NaturalVillagePlanner.prepareChunk(context);
		// Sites are looked up by the chunk position, packed to a long for the selector's start
		// map; a chunk with no capital yields null and ends at the next check.
		var site = source.config().villages().usesNativePlanner()
				? NaturalVillagePlanner.siteAtChunk(context.randomState(), context.chunkPos())
				: VillageSiteSelector.plan(source, context.randomState()).starts().get(context.chunkPos().toLong());
		if (site == null || !variant.equals(site.style())) return Optional.empty();
		if (source.config().villages().usesNativePlanner()) return NaturalVillagePlanner.recreate(context, site);
		// The scale-dependent policy supplies the jigsaw depth and the maximum distance pieces may
		// spread from the start.
		var policy = VillageFootprintPolicy.atScale(source.config().scale());
		var pool = context.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL).getOrThrow(ResourceKey.create(
				Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace("village/" + variant + "/town_centers")));
		// The start is the chunk's minimum corner at y 0, and the WORLD_SURFACE_WG heightmap
		// supplies the actual start height.
		var position = JigsawPlacement.addPieces(context, pool, Optional.empty(), policy.depth(),
				new BlockPos(context.chunkPos().getMinBlockX(), 0, context.chunkPos().getMinBlockZ()), true,
				Optional.of(Heightmap.Types.WORLD_SURFACE_WG), policy.maxDistance(), PoolAliasLookup.EMPTY,
				JigsawStructure.DEFAULT_DIMENSION_PADDING, JigsawStructure.DEFAULT_LIQUID_SETTINGS);
		if (position.isEmpty()) {
			VillagePlacementDiagnostics.record(context.randomState(), site.capital().id(), "native_empty_layout");
			return Optional.empty();
		}
		var geography = EarthGeoData.require(source.config());
		var anchor = position.get().position();
		// The placed anchor, not the chunk corner, is converted back to latitude and longitude, so
		// a layout whose start ended up further than searchRadiusKm from the capital is dropped.
		var geographicAnchor = geography.mapper().blockToGeo(anchor.getX(), anchor.getZ());
		if (VillageSiteSelector.distanceKm(site.capital().latitude(), site.capital().longitude(),
				geographicAnchor.latitude(), geographicAnchor.longitude()) > source.config().villages().searchRadiusKm()) {
			VillagePlacementDiagnostics.record(context.randomState(), site.capital().id(), "rejected: native_anchor_outside_search_radius");
			return Optional.empty();
		}
		var pieces = position.get().getPiecesBuilder();
		// Terrain validation runs first; conflict checks run only when it found nothing, and any
		// non-empty reason rejects the layout.
		var reason = VillageTerrainValidator.validate(context, site, pieces);
		if (reason.isEmpty()) reason = VillageStructureConflicts.check(context, pieces);
		// A passing layout is recorded as awaiting commit, an observation that
		// findValidGenerationPoint reads back below.
		VillagePlacementDiagnostics.record(context.randomState(), site.capital().id(),
				reason.isEmpty() ? "native_layout_validated_awaiting_commit" : "rejected: " + reason);
		return reason.isEmpty() ? Optional.of(new GenerationStub(position.get().position(), Either.right(pieces))) : Optional.empty();
	}

	@Override public StructureType<?> type() { return TYPE; }

	@Override public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
		// The base method can still drop the stub, for example when the biome at its position does
		// not qualify.
		var position = super.findValidGenerationPoint(context);
		if (position.isEmpty() && context.biomeSource() instanceof EarthBiomeSource source && source.config().villages().newCapitalStartsEnabled()) {
			var site = source.config().villages().usesNativePlanner()
					? NaturalVillagePlanner.siteAtChunk(context.randomState(), context.chunkPos())
					: VillageSiteSelector.plan(source, context.randomState()).starts().get(context.chunkPos().toLong());
			// If this capital's last observation is still awaiting commit, the layout passed every
			// check in findGenerationPoint and only the base check removed it, so the diagnostic
			// is rewritten as a root-biome rejection.
			if (site != null && variant.equals(site.style())
					&& VillagePlacementDiagnostics.observation(context.randomState(), site.capital().id())
							.equals("native_layout_validated_awaiting_commit"))
				VillagePlacementDiagnostics.record(context.randomState(), site.capital().id(), "rejected: native_root_biome");
		}
		return position;
	}
}
