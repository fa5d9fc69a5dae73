/*
 * Decides whether a Naturalist animal may spawn at a block of an Earth-generated Overworld, based
 * on its geographic range and, if asked, its habitat. The public checks first filter by namespace
 * and by applies, which needs the supported Naturalist version, an Earth biome source and the
 * world setting. evaluate then maps the block to latitude and longitude and asks the range index.
 * For an allowed range it tests the habitat requirement, which for banks means searching nearby
 * loaded chunks for freshwater. Each result is an Evaluation whose text fields are shown by the
 * check command.
 */
package garsavex.wildlife;

import garsavex.GarsaVex;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeoCoordinate;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.HabitatChunkAccess;
import garsavex.worldgen.boundary.EarthCylinderLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class GeographicSpawnPolicy {

    private static final String NATURALIST_PREFIX = "naturalist:";
    /**
     * Seventeen horizontal offsets are searched for bank water: the block itself, the four axis
     * neighbours at distances 1, 2 and 4, and the four diagonals at distance 2.
     */
    private static final int[][] BANK_OFFSETS = {
        {0, 0},
        {-1, 0}, {0, -1}, {1, 0}, {0, 1},
        {-2, 0}, {0, -2}, {2, 0}, {0, 2},
        {-2, -2}, {2, -2}, {-2, 2}, {2, 2},
        {-4, 0}, {0, -4}, {4, 0}, {0, 4}
    };

    private static final class Ranges {
        /**
         * This nested holder loads the range files once, on the first access to Ranges.INDEX, not
         * when the policy class itself loads.
         */
        static final WildlifeRangeIndex INDEX = load();

        private static WildlifeRangeIndex load() {
            Path folder = GarsaVex.configDirectory()
                .resolve("vanilla-earth-wildlife");
            Path catalog = folder.resolve("catalog.tsv");
            Path ranges = folder.resolve("ranges.bin.gz");
            try {
                // If neither file is in the config folder, the bundled default index is used. If
                // only one exists, opening the other throws, and the load fails with
                // IllegalStateException.
                if (!Files.exists(catalog) && !Files.exists(ranges)) {
                    return WildlifeRangeIndex.loadDefault();
                }
                try (InputStream records = Files.newInputStream(catalog);
                     InputStream geometry = Files.newInputStream(ranges)) {
                    return WildlifeRangeIndex.load(records, geometry);
                }
            } catch (IOException error) {
                throw new IllegalStateException(
                    "Cannot load Vanilla Earth Naturalist wildlife ranges. "
                        + "Provide a matching catalog.tsv and ranges.bin.gz.",
                    error
                );
            }
        }
    }

    private GeographicSpawnPolicy() {}

    static EarthBiomeSource source(ServerLevel world) {
        // Only an Overworld generated by an EarthBiomeSource whose config reports survival version
        // 2 is handled. Any other world yields null, which callers treat as the policy not
        // applying.
        if (!world.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        var source = world.getChunkSource().getGenerator().getBiomeSource();
        return source instanceof EarthBiomeSource earth
            && earth.config().survivalVersion() == 2
            ? earth : null;
    }

    public static boolean applies(ServerLevelAccessor access) {
        if (!NaturalistCompatibility.supported()) {
            return false;
        }
        ServerLevel world = access.getLevel();
        EarthBiomeSource source = source(world);
        // The policy applies only when the installed Naturalist version is supported, the world
        // passes source, and the per-world wildlife setting is on.
        return source != null
            && WildlifeWorldState.enabled(world, source);
    }

    /** Range-only check for a type; habitat is not checked. */
    public static boolean canSelect(
        ServerLevelAccessor world,
        EntityType<?> type,
        BlockPos pos
    ) {
        return checkType(world, type, null, pos, false);
    }

    /** Checks range and habitat for an exact type. */
    public static boolean canSpawn(
        ServerLevelAccessor world,
        EntityType<?> type,
        BlockPos pos
    ) {
        return checkType(world, type, null, pos, true);
    }

    /** Checks range and habitat for the exact species selected by Naturalist. */
    public static boolean canSpawnVariant(
        ServerLevelAccessor world,
        EntityType<?> type,
        ResourceLocation variant,
        BlockPos pos
    ) {
        return checkType(world, type, variant, pos, true);
    }

    /** Leaves non-Naturalist types and inactive-policy paths unaffected. */
    public static boolean canSpawnId(
        ServerLevelAccessor world,
        String typeId,
        BlockPos pos
    ) {
        // Raw-id form of checkType. Ids without the naturalist: prefix, or worlds where the policy
        // is off, are allowed; Naturalist ids are evaluated with habitat.
        return !typeId.startsWith(NATURALIST_PREFIX)
            || !applies(world)
            || evaluate(world, typeId, null, pos, true).allowed();
    }

    private static boolean checkType(
        ServerLevelAccessor world,
        EntityType<?> type,
        ResourceLocation variant,
        BlockPos pos,
        boolean checkHabitat
    ) {
        ResourceLocation id =
            BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Types outside the naturalist namespace return true before applies is consulted, so other
        // mods' entities are never range-checked.
        return !id.getNamespace().equals("naturalist")
            || !applies(world)
            || evaluate(
                world,
                id.toString(),
                variant == null ? null : variant.toString(),
                pos,
                checkHabitat
            ).allowed();
    }

    record Evaluation(
        double latitude,
        double longitude,
        String range,
        String habitat,
        boolean allowed
    ) {}

    /**
     * Expects a world for which source returns an Earth source. The public checks reach this only
     * after applies, and the check command only after its own availability test.
     */
    static Evaluation evaluate(
        ServerLevelAccessor access,
        String id,
        String variant,
        BlockPos pos,
        boolean checkHabitat
    ) {
        ServerLevel world = access.getLevel();
        EarthBiomeSource source = source(world);
        EarthGeoData data = EarthGeoData.require(source.config());
        GeoCoordinate point = data.mapper()
            .blockCenterToGeo(pos.getX(), pos.getZ());

        // Columns outside the mapped Earth are refused without consulting the range index.
        if (source.exterior(pos.getX(), pos.getZ())
            || !data.contains(pos.getX(), pos.getZ())) {
            return new Evaluation(
                point.latitude(),
                point.longitude(),
                "outside Earth coverage",
                "not checked",
                false
            );
        }

        WildlifeRangeIndex ranges = Ranges.INDEX;
        WildlifeRangeIndex.Decision range =
            ranges.test(
                id,
                variant,
                point.latitude(),
                point.longitude()
            );
        // An id the index has no entry for is reported through the world state. It is then
        // refused, because only ALLOWED passes the next test.
        if (range == WildlifeRangeIndex.Decision.UNMAPPED) {
                WildlifeWorldState.warnUnknown(world, id);
        }
        // With habitat checks off, the range decision alone sets allowed, and habitat is reported
        // as "not checked".
        if (range != WildlifeRangeIndex.Decision.ALLOWED
            || !checkHabitat) {
            return new Evaluation(
                point.latitude(),
                point.longitude(),
                range.name(),
                "not checked",
                range == WildlifeRangeIndex.Decision.ALLOWED
            );
        }

        String requirement =
            ranges.habitat(id, variant);
        // "native" leaves habitat to the game's own spawn conditions, so the range alone admits
        // the spawn.
        if (requirement.equals("native")) {
            return new Evaluation(
                point.latitude(),
                point.longitude(),
                range.name(),
                "native spawn conditions apply",
                true
            );
        }
        // Any requirement other than "native" or "freshwater_bank" is never eligible. For a bank,
        // the spawn column must be land and water must be found nearby, which reports e.g.
        // "freshwater_bank present".
        boolean eligible = requirement.equals("freshwater_bank")
            && data.isLand(pos.getX(), pos.getZ())
            && nearFreshWater(access, data, pos);
        return new Evaluation(
            point.latitude(),
            point.longitude(),
            range.name(),
            requirement + (eligible ? " present" : " absent"),
            eligible
        );
    }

    /**
     * Looks for water in river or swamp biomes around the position, reading only chunks that are already available.
     */
    private static boolean nearFreshWater(
        ServerLevelAccessor world,
        EarthGeoData data,
        BlockPos pos
    ) {
        BlockPos.MutableBlockPos sample =
            new BlockPos.MutableBlockPos();
        // Probes from one block above the spawn position down to two below, clamped to the build
        // height, so each offset checks at most four blocks.
        int upper = Math.min(
            pos.getY() + 1,
            world.getMaxBuildHeight() - 1
        );
        int lower = Math.max(
            pos.getY() - 2,
            world.getMinBuildHeight()
        );
        // The chunk holding the spawn column is fetched first and reused while later offsets stay
        // inside it. x goes through canonicalX before its chunk coordinate is taken; z is used as
        // is.
        int cachedX =
            data.canonicalX(pos.getX()) >> 4;
        int cachedZ = pos.getZ() >> 4;
        EarthCylinderLayout cylinder =
            data.cylinder();
        ChunkAccess chunk =
            HabitatChunkAccess.availableChunk(
                world,
                cachedX,
                cachedZ,
                cylinder
            );

        for (int[] offset : BANK_OFFSETS) {
            int x =
                data.canonicalX(
                    pos.getX() + offset[0]
                );
            int z = pos.getZ() + offset[1];
            // A chunk is fetched again only when an offset crosses into another chunk. For
            // example, a canonical x of 15 lies in chunk 0, while 16 lies in chunk 1.
            if (cachedX != (x >> 4)
                || cachedZ != (z >> 4)) {
                cachedX = x >> 4;
                cachedZ = z >> 4;
                chunk =
                    HabitatChunkAccess.availableChunk(
                        world,
                        cachedX,
                        cachedZ,
                        cylinder
                    );
            }
            // Chunks that are not already available are skipped, not loaded, so an unloaded
            // neighbour can only lead toward false.
            if (chunk == null) {
                continue;
            }
            for (int y = upper; y >= lower; y--) {
                // A block counts only when it holds fluid tagged as water and its column is land
                // in the Earth data.
                if (!chunk.getFluidState(sample.set(x, y, z))
                    .is(FluidTags.WATER)
                    || !data.isLand(x, z)) {
                    continue;
                }
                // Biomes are stored at quarter resolution, hence the shift by 2 on each axis.
                Holder<Biome> biome =
                    chunk.getNoiseBiome(
                        x >> 2,
                        y >> 2,
                        z >> 2
                    );
                // The first such water block in a river, swamp or mangrove swamp biome ends the
                // search with true.
                if (biome.is(Biomes.RIVER)
                    || biome.is(Biomes.SWAMP)
                    || biome.is(
                        Biomes.MANGROVE_SWAMP
                    )) {
                    return true;
                }
            }
        }
        return false;
    }

}
