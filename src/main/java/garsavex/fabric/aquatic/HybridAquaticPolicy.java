/*
 * Decides where Hybrid Aquatic mobs may spawn, which enum variant they take, and which of the
 * mod's fish items a catch may yield, judged by the real-world place behind a block on an
 * Earth-generated overworld. Every public check passes ids outside the mod's namespace and gives
 * the default result (allow, keep, or no location) unless the overworld uses an EarthBiomeSource
 * with the integration switched on. Policy version 1 uses a small table of latitude/longitude
 * boxes. The fishing and variant paths use the catalog only from version 2, while canSpawn uses it
 * for any version other than 1, matching profiles against the habitats found at the block. Chunk
 * reads go through HabitatChunkAccess, so blocks in chunks it does not return count as neither
 * water nor dry land.
 */
package garsavex.fabric.aquatic;

import garsavex.compat.GeographicContext;
import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicHydrology;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.HabitatChunkAccess;
import garsavex.worldgen.boundary.EarthCylinderLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.LevelStem;

public final class HybridAquaticPolicy {
    public static final String MOD_ID = "hybrid_aquatic";
    public static final String TESTED_VERSION = "1.7.4";

    /**
     * Maps a fish item's path to the catalog entry it is looked up under; paths not listed are
     * used unchanged.
     */
    private static final Map<String, String> FISH_ITEM_ALIASES = Map.of(
            "sheepshead_wrasse", "wrasse");

    /**
     * Latitude/longitude box in degrees with inclusive edges; it does not wrap, so a range across
     * the ±180 meridian is written as two boxes, as in the herring table.
     */
    private record Area(double south, double north, double west, double east) {
        private boolean contains(double latitude, double longitude) {
            return latitude >= south && latitude <= north && longitude >= west && longitude <= east;
        }
    }

    private record LegacyHabitat(boolean marine, List<Area> areas) {
        /**
         * Matches only if the position lies in at least one box and its water body fits: OCEAN for
         * marine species, RIVER or LAKE otherwise; any other body never matches.
         */
        private boolean includes(GeographicContext location) {
            if (areas.stream().noneMatch(area -> area.contains(location.latitude(), location.longitude()))) {
                return false;
            }
            GeographicContext.WaterBody water = location.waterBody();
            return marine
                    ? water == GeographicContext.WaterBody.OCEAN
                    : water == GeographicContext.WaterBody.RIVER || water == GeographicContext.WaterBody.LAKE;
        }
    }

    /**
     * Version-1 ranges; species missing from this map are allowed everywhere. For example latitude
     * 50, longitude 0 lies in herring's second box (45..75, -31..41), so herring is accepted there
     * in ocean water.
     */
    private static final Map<ResourceLocation, LegacyHabitat> LEGACY_HABITATS = Map.of(
            id("african_butterflyfish"), new LegacyHabitat(false, List.of(
                    new Area(3, 12, -2, 16),
                    new Area(-12, 4, 8, 31),
                    new Area(11, 15, 13, 17))),
            id("golden_dorado"), new LegacyHabitat(false, List.of(new Area(-35, -14, -66, -46))),
            id("herring"), new LegacyHabitat(true, List.of(
                    new Area(36, 70, -82, -31),
                    new Area(45, 75, -31, 41),
                    new Area(27, 72, -180, -108),
                    new Area(30, 67, 125, 180))));

    /**
     * Holder class, so the catalog loads on first use of DATA rather than when the policy class is
     * initialised.
     */
    private static final class Catalog {
        private static final HybridAquaticCatalog DATA = HybridAquaticCatalog.load();
    }

    private HybridAquaticPolicy() {
    }

    /**
     * False when the registry has no overworld stem. Unlike enabledSource, the integration flag is
     * not checked.
     */
    public static boolean isEarthOverworld(RegistryAccess registries) {
        LevelStem overworld = registries.registryOrThrow(Registries.LEVEL_STEM).get(LevelStem.OVERWORLD);
        return overworld != null && overworld.generator().getBiomeSource() instanceof EarthBiomeSource;
    }

    public static boolean canSpawn(ServerLevelAccessor world, ResourceLocation entity, BlockPos pos) {
        if (!MOD_ID.equals(entity.getNamespace())) {
            return true;
        }
        Optional<EarthBiomeSource> source = enabledSource(world);
        if (source.isEmpty()) {
            return true;
        }
        // Because && binds tighter than ||, a species in the table must stand in water, and is
        // then refused only if a geographic context exists and lies outside its boxes; an absent
        // context allows it.
        if (source.get().integrations().policyVersion() == 1) {
            LegacyHabitat habitat = LEGACY_HABITATS.get(entity);
            return habitat == null || inWater(world, pos, EarthGeoData.require(source.get().config()).cylinder())
                    && GeographicContext.at(source.get(), pos)
                    .map(habitat::includes)
                    .orElse(true);
        }
        // Unknown species are allowed, species without a wild habitat never spawn this way, and a
        // null site (for example a dry block when the profile lists no land habitat) refuses the
        // spawn.
        HybridAquaticCatalog.Profile profile = Catalog.DATA.profile(entity.getPath());
        if (profile == null) {
            return true;
        }
        if (!profile.hasWildHabitat()) {
            return false;
        }
        Site site = site(world, source.get(), pos, profile.habitats());
        return site != null && site.includes(profile);
    }

    /**
     * Yields empty when neither pos nor the block below holds water in an available chunk, or when
     * no geographic context exists.
     */
    public static Optional<FishingLocation> fishingLocation(ServerLevelAccessor world, BlockPos pos) {
        Optional<EarthBiomeSource> source = enabledSource(world);
        if (source.isEmpty()) {
            return Optional.empty();
        }
        EarthCylinderLayout cylinder = EarthGeoData.require(source.get().config()).cylinder();
        BlockPos water = inWater(world, pos, cylinder) ? pos : pos.below();
        if (!inWater(world, water, cylinder)) {
            return Optional.empty();
        }
        Optional<GeographicContext> geographic = GeographicContext.at(source.get(), water);
        // Habitats are tested against every kind with wet forced true; a null habitat set sends
        // canCatch to the legacy table.
        return geographic.map(location -> new FishingLocation(location, source.get().integrations().policyVersion() >= 2
                ? habitats(world, water, location, EnumSet.allOf(HybridAquaticCatalog.Habitat.class), true)
                : null));
    }

    public static boolean canCatch(ResourceLocation item, FishingLocation location) {
        if (!MOD_ID.equals(item.getNamespace())) {
            return true;
        }
        GeographicContext geographic = location.geographic();
        if (location.habitats() == null) {
            LegacyHabitat habitat = LEGACY_HABITATS.get(item);
            return habitat == null || habitat.includes(geographic);
        }
        // Some fish items are named differently from their catalog entry.
        String path = FISH_ITEM_ALIASES.getOrDefault(item.getPath(), item.getPath());
        HybridAquaticCatalog.Profile profile = Catalog.DATA.profile(path);
        return profile == null || profile.matchesAny(geographic.latitude(), geographic.longitude(), location.habitats());
    }

    public record FishingLocation(GeographicContext geographic, EnumSet<HybridAquaticCatalog.Habitat> habitats) {
    }

    /**
     * Like enabledSource but also requires policy version 2 or higher, and returns null instead of
     * an empty Optional.
     */
    static EarthBiomeSource expandedSource(ServerLevelAccessor world) {
        return enabledSource(world)
                .filter(source -> source.integrations().policyVersion() >= 2)
                .orElse(null);
    }

    /**
     * Returns null outside the mod's namespace; unlike canCatch, no item alias is applied.
     */
    static HybridAquaticCatalog.Profile profile(ResourceLocation id) {
        return MOD_ID.equals(id.getNamespace())
                ? Catalog.DATA.profile(id.getPath())
                : null;
    }

    /**
     * relevant limits which habitat kinds are tested; a dry block is only examined when one of the
     * three land kinds is relevant, so otherwise null comes back before the geographic lookup.
     */
    static Site site(
            ServerLevelAccessor world,
            EarthBiomeSource source,
            BlockPos pos,
            Set<HybridAquaticCatalog.Habitat> relevant
    ) {
        boolean wet = inWater(world, pos, EarthGeoData.require(source.config()).cylinder());
        if (!wet && !relevant.contains(HybridAquaticCatalog.Habitat.LAND)
                && !relevant.contains(HybridAquaticCatalog.Habitat.COASTAL_LAND)
                && !relevant.contains(HybridAquaticCatalog.Habitat.FRESHWATER_BANK)) {
            return null;
        }
        return GeographicContext.at(source, pos)
                .map(location -> new Site(location, habitats(world, pos, location, relevant, wet)))
                .orElse(null);
    }

    /**
     * Only natural and chunk-generation spawns count as wild; every other spawn reason keeps its
     * variant.
     */
    public static boolean isWild(MobSpawnType reason) {
        return reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION;
    }

    /**
     * Only mobs whose variant is an enum constant are handled, and the variant is written back
     * only when a different constant was picked.
     */
    public static void selectWildVariant(Mob mob, ServerLevelAccessor world, MobSpawnType reason) {
        if (isWild(reason) && mob instanceof VariantHolder<?> holder && holder.getVariant() instanceof Enum<?> original) {
            Enum<?> chosen = chooseWildVariant(mob, world, reason, original);
            if (chosen != original) {
                setVariant(holder, chosen);
            }
        }
    }

    /**
     * Keeps the current variant when it already fits the site; otherwise picks uniformly among the
     * constants that fit, using the mob's random source. Example: constants A, B, C with only B
     * and C fitting give nextInt(2), so 0 picks B and 1 picks C; with none fitting the original
     * stays.
     */
    public static Enum<?> chooseWildVariant(Mob mob, ServerLevelAccessor world, MobSpawnType reason, Enum<?> original) {
        if (!isWild(reason)) {
            return original;
        }
        EarthBiomeSource source = expandedSource(world);
        if (source == null) {
            return original;
        }
        HybridAquaticCatalog.Profile profile = profile(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()));
        if (profile == null || !profile.hasSpecificVariants()) {
            return original;
        }
        Site site = site(world, source, mob.blockPosition(), profile.habitats());
        if (site == null || site.includes(profile, original)) {
            return original;
        }
        List<Enum<?>> choices = new ArrayList<>();
        for (Enum<?> candidate : original.getDeclaringClass().getEnumConstants()) {
            if (site.includes(profile, candidate)) {
                choices.add(candidate);
            }
        }
        return choices.isEmpty() ? original : choices.get(mob.getRandom().nextInt(choices.size()));
    }

    // The chosen variant comes from the holder's own enum, so the unchecked cast is safe.
    @SuppressWarnings("unchecked")
    private static void setVariant(VariantHolder<?> holder, Enum<?> chosen) {
        ((VariantHolder<Object>) holder).setVariant(chosen);
    }

    /**
     * Geographic context plus the habitat kinds found at one block, used for profile and variant
     * matching.
     */
    record Site(GeographicContext geographic, EnumSet<HybridAquaticCatalog.Habitat> habitats) {
        boolean includes(HybridAquaticCatalog.Profile profile) {
            return profile.matchesAny(geographic.latitude(), geographic.longitude(), habitats);
        }

        /**
         * The constant's name and, for StringRepresentable enums, its serialized name are both
         * normalized and passed, so the catalog can match either; otherwise both arguments are the
         * normalized name.
         */
        boolean includes(HybridAquaticCatalog.Profile profile, Enum<?> variant) {
            String name = HybridAquaticCatalog.normalizeVariant(variant.name());
            String serialized = variant instanceof StringRepresentable key
                    ? HybridAquaticCatalog.normalizeVariant(key.getSerializedName())
                    : name;
            return profile.matchesVariant(serialized, name, geographic.latitude(), geographic.longitude(), habitats);
        }
    }

    /**
     * Requires the overworld dimension, an EarthBiomeSource on that level's generator and the
     * hybridAquatic integration flag.
     */
    private static Optional<EarthBiomeSource> enabledSource(ServerLevelAccessor world) {
        ServerLevel level = world.getLevel();
        if (!level.dimension().equals(Level.OVERWORLD)
                || !(level.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource source)
                || !source.integrations().hybridAquatic()) {
            return Optional.empty();
        }
        return Optional.of(source);
    }

    /**
     * The base water-body entry or LAND is added regardless of relevant; only ESTUARY,
     * FRESHWATER_CAVE, COASTAL_LAND and FRESHWATER_BANK are filtered by it. A dry block gets LAND
     * only when its body is LAND and its chunk is available with no fluid at pos; otherwise the
     * set stays empty.
     */
    private static EnumSet<HybridAquaticCatalog.Habitat> habitats(
            ServerLevelAccessor world,
            BlockPos pos,
            GeographicContext location,
            Set<HybridAquaticCatalog.Habitat> relevant,
            boolean wet
    ) {
        EnumSet<HybridAquaticCatalog.Habitat> found = EnumSet.noneOf(HybridAquaticCatalog.Habitat.class);
        GeographicContext.WaterBody body = location.waterBody();
        GarsaVexConfig config = location.source().config();
        EarthGeoData geography = EarthGeoData.require(config);
        if (wet) {
            switch (body) {
                case OCEAN -> found.add(HybridAquaticCatalog.Habitat.OCEAN);
                case RIVER -> found.add(HybridAquaticCatalog.Habitat.RIVER);
                case LAKE -> found.add(HybridAquaticCatalog.Habitat.LAKE);
                case INLAND_SEA -> found.add(HybridAquaticCatalog.Habitat.INLAND_SEA);
                default -> {
                }
            }
            // The coast distance is taken as absolute here, so a cell within 32 for either sign
            // qualifies before the hydrology scan runs.
            if (relevant.contains(HybridAquaticCatalog.Habitat.ESTUARY)
                    && (body == GeographicContext.WaterBody.OCEAN || body == GeographicContext.WaterBody.RIVER)
                    && Math.abs(geography.signedCoastDistanceAtCell(location.x(), location.z())) <= 32
                    && nearSeaLevelRiver(location)) {
                found.add(HybridAquaticCatalog.Habitat.ESTUARY);
            }
            if (relevant.contains(HybridAquaticCatalog.Habitat.FRESHWATER_CAVE)
                    && body != GeographicContext.WaterBody.OCEAN
                    && body != GeographicContext.WaterBody.INLAND_SEA
                    && underSolidCover(world, pos, geography.cylinder())) {
                found.add(HybridAquaticCatalog.Habitat.FRESHWATER_CAVE);
            }
        } else if (body == GeographicContext.WaterBody.LAND) {
            ChunkAccess chunk = availableChunk(world, pos, geography.cylinder());
            if (chunk == null || !chunk.getFluidState(pos).isEmpty()) {
                return found;
            }
            found.add(HybridAquaticCatalog.Habitat.LAND);
            // No absolute value here, so any negative distance passes, as do positives up to 24.
            if (relevant.contains(HybridAquaticCatalog.Habitat.COASTAL_LAND)
                    && geography.signedCoastDistanceAtCell(location.x(), location.z()) <= 24) {
                found.add(HybridAquaticCatalog.Habitat.COASTAL_LAND);
            }
            if (relevant.contains(HybridAquaticCatalog.Habitat.FRESHWATER_BANK)
                    && nearLoadedFreshwater(world, pos, location.source(), geography.cylinder())) {
                found.add(HybridAquaticCatalog.Habitat.FRESHWATER_BANK);
            }
        }
        return found;
    }

    /**
     * Samples a 7 by 7 grid at steps of 8 (-24..24 on each axis, 49 samples) around the context's
     * x and z for a water sample of kind 1 whose head is within 1 of sea level; head 64 with sea
     * level 63 passes. An empty hydrology id never qualifies.
     */
    private static boolean nearSeaLevelRiver(GeographicContext location) {
        GarsaVexConfig config = location.source().config();
        if (config.hydrologyId().isEmpty()) {
            return false;
        }
        GeographicHydrology hydrology = GeographicHydrology.require(config.hydrologyId(), config.scale());
        for (int dz = -24; dz <= 24; dz += 8) {
            for (int dx = -24; dx <= 24; dx += 8) {
                GeographicHydrology.Sample sample = hydrology.sample(config, location.x() + dx, location.z() + dz);
                if (sample.water() && sample.kind() == 1
                        && Math.abs(sample.head() - config.seaLevel()) <= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks a 5 by 5 grid of columns two blocks apart, up to 4 blocks from pos at the same
     * height; one counts if it or the block below holds water and its context is RIVER or LAKE.
     * Water in unavailable chunks is never seen.
     */
    private static boolean nearLoadedFreshwater(
            ServerLevelAccessor world,
            BlockPos pos,
            EarthBiomeSource source,
            EarthCylinderLayout cylinder
    ) {
        if (source.config().hydrologyId().isEmpty()) {
            return false;
        }
        for (int dz = -4; dz <= 4; dz += 2) {
            for (int dx = -4; dx <= 4; dx += 2) {
                BlockPos adjacent = pos.offset(dx, 0, dz);
                if (!inWater(world, adjacent, cylinder) && !inWater(world, adjacent.below(), cylinder)) {
                    continue;
                }
                Optional<GeographicContext> context = GeographicContext.at(source, adjacent);
                if (!context.isEmpty()) {
                    GeographicContext.WaterBody body = context.get().waterBody();
                    if (body == GeographicContext.WaterBody.RIVER || body == GeographicContext.WaterBody.LAKE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Height 48 and above never counts; below that, any of the six blocks 2, 4, ... 12 above pos
     * that is a redstone conductor counts as cover. Only pos's chunk is read, which holds them all
     * since the offsets are vertical.
     */
    private static boolean underSolidCover(ServerLevelAccessor world, BlockPos pos, EarthCylinderLayout cylinder) {
        ChunkAccess chunk = availableChunk(world, pos, cylinder);
        if (chunk == null || pos.getY() >= 48) {
            return false;
        }
        for (int dy = 2; dy <= 12; dy += 2) {
            if (chunk.getBlockState(pos.above(dy)).isRedstoneConductor(world, pos.above(dy))) {
                return true;
            }
        }
        return false;
    }

    private static boolean inWater(ServerLevelAccessor world, BlockPos pos, EarthCylinderLayout cylinder) {
        ChunkAccess chunk = availableChunk(world, pos, cylinder);
        return chunk != null && chunk.getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * The shift by 4 floors block coordinates to chunk coordinates: x = -1 gives chunk -1, x = 17
     * gives chunk 1.
     */
    private static ChunkAccess availableChunk(ServerLevelAccessor world, BlockPos pos, EarthCylinderLayout cylinder) {
        return HabitatChunkAccess.availableChunk(world, pos.getX() >> 4, pos.getZ() >> 4, cylinder);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
