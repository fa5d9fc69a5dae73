/*
 * Decides whether a starter airfield may sit on natural terrain, returning an empty string when it
 * may and a reason code when it may not. certify first gates on the world profile, then takes a
 * per-generator registry approval that verifyRegistry builds once. That approval hashes bundled
 * reference JSON against the live biome, placed-feature, configured-feature and surface-rule
 * definitions, and collects hazardous decorations with their feature step and index. certify then
 * samples biome palettes around every chunk that could decorate into the paved rectangles plus a
 * flat margin, and replays each hazard's seeded early placement. Last, it walks every margin
 * column for territory, flatness and certified natural ground.
 */
package garsavex.worldgen.structures;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import garsavex.GarsaVex;
import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthBiomeSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Audited native starter-field neighborhood legality, including real biome-bin hazards. */
final class NaturalAirfieldClearance {
    /**
     * Classpath manifest holding the pinned hashes; verifyRegistry refuses it when it is larger
     * than 24,576 bytes.
     */
    private static final String MANIFEST = "/garsavex-construction/natural_airfield_v1.json";
    /**
     * Cap on distinct block columns in the flatness survey, shared by all surfaces; one more
     * column returns the survey-limit reason.
     */
    private static final int MAX_TERRAIN_COLUMNS = 48 * 500;
    /**
     * Each palette chunk costs 16 quart columns, so this allows at most 256 palette chunks (4096 /
     * 16).
     */
    private static final int MAX_BIOME_QUART_COLUMNS = 1_024 * 4;
    /**
     * When more owner chunks than this are found, certify skips biome sampling and rejects the
     * site as an unreviewed biome.
     */
    private static final int MAX_DECORATOR_OWNERS = 192;
    /**
     * Byte bound for a noise settings file; one extra byte is read so an oversized file can be
     * detected.
     */
    private static final int MAX_NOISE_SETTINGS_BYTES = 320_000;
    /**
     * Blocks added on every side of each surface, both for the decorator owner search and for the
     * flatness survey.
     */
    static final int FLAT_MARGIN = 16;
    /**
     * Each audited biome maps to its own bit, so masks can be ORed; any other biome yields 0
     * through biomeBit, which rejects the sample.
     */
    private static final Map<String, Integer> AUDITED_BIOMES = Map.of(
            "minecraft:desert", 1, "minecraft:badlands", 2);
    /**
     * Block radius around a hazard's first placed origin that its decoration may touch; reach 4 at
     * x = 100 covers x 96 to 104, stored as the exclusive range 96 to 105.
     */
    private static final Map<String, Integer> HAZARDOUS_REACH = Map.of(
            "minecraft:lake_lava_underground", 24,
            "minecraft:lake_lava_surface", 24,
            "minecraft:fossil_upper", 16,
            "minecraft:fossil_lower", 16,
            "minecraft:desert_well", 4,
            "minecraft:patch_pumpkin", 8,
            "minecraft:patch_cactus_desert", 8,
            "minecraft:patch_cactus_decorated", 8);
    /**
     * step and index reseed the random exactly as the decoration pass would; biomeMask holds the
     * audited biomes whose lists carry the feature at that step; undergroundLava enables the extra
     * height roll.
     */
    private record Hazard(PlacedFeature placed, int step, int index, int reach,
            int biomeMask, boolean undergroundLava) {}
    /**
     * An empty rejection means approved; a failed approval carries an empty hazard list.
     */
    private record RegistryApproval(List<Hazard> hazards, String rejection) {}
    /**
     * Weak keys let unloaded generators be dropped. The synchronized wrapper runs computeIfAbsent
     * under its lock, so each generator is verified once, and a rejection is cached as well.
     */
    private static final Map<ChunkGenerator, RegistryApproval> APPROVED = Collections.synchronizedMap(
            new WeakHashMap<>());
    private NaturalAirfieldClearance() {}

    /**
     * Runs cheap gates before costly ones: profile, registry approval, decorator replay, then
     * terrain. Returns the first failing reason, or an empty string. pavement is the paved surface
     * Y.
     */
    static String certify(Structure.GenerationContext context, GarsaVexConfig config,
            EarthGeoData data, CapitalConstructionPlanner terrain,
            List<CapitalSiteGrading.Rect> surfaces, int pavement) {
        // Accepts only an EarthBiomeSource with biome version 11 or 12, a build range of -64 plus
        // 384 blocks, and pavement from seaLevel + 3 up to 125.
        if (!(context.biomeSource() instanceof EarthBiomeSource) || config.biomeVersion() < 11
                || config.biomeVersion() > 12
                || context.heightAccessor().getMinBuildHeight() != -64
                || context.heightAccessor().getHeight() != 384
                || pavement < config.seaLevel() + 3 || pavement > 125) {
            return "natural_airfield_unreviewed_native_profile";
        }
        // Only the first call per generator reads the manifest and walks the registries; later
        // calls reuse the stored result.
        RegistryApproval approval = APPROVED.computeIfAbsent(context.chunkGenerator(),
                ignored -> verifyRegistry(context));
        if (!approval.rejection().isEmpty()) {
            return approval.rejection();
        }
        Set<ChunkPos> owners = new HashSet<>();
        for (var surface : surfaces) {
            var halo = surface.expand(FLAT_MARGIN);
            // halo.south() and east() are exclusive, so (edge - 1) >> 4 gives the last covered
            // chunk, and one more chunk is added on each side. A halo from z 0 to 16 yields owner
            // rows -1, 0 and 1.
            for (int owner_z = (halo.north() >> 4) - 1; owner_z <= ((halo.south() - 1) >> 4) + 1;
                    owner_z++) {
                for (int owner_x = (halo.west() >> 4) - 1; owner_x <= ((halo.east() - 1) >> 4) + 1;
                        owner_x++) {
                    owners.add(new ChunkPos(owner_x, owner_z));
                }
            }
        }
        // An owner set above the cap goes straight to the empty-map rejection below.
        Map<ChunkPos, Integer> palettes = owners.size() > MAX_DECORATOR_OWNERS
                ? Map.of()
                : auditedBiomeVolume(context, config, data, owners);
        if (palettes.isEmpty()) {
            return "natural_airfield_unreviewed_surface_or_underground_biome";
        }
        // The seed given here does not matter, because setDecorationSeed reseeds from the world
        // seed for every owner.
        var random = new WorldgenRandom(new XoroshiroRandomSource(0));
        for (ChunkPos owner : owners) {
            BlockPos origin = new BlockPos(owner.getMinBlockX(),
                    context.heightAccessor().getMinBuildHeight(), owner.getMinBlockZ());
            // Derived from the world seed and the owner chunk's minimum block corner; later calls
            // to setFeatureSeed mix this value with each hazard's step and index.
            long seed = random.setDecorationSeed(context.seed(), origin.getX(), origin.getZ());
            // Union of audited biome bits over the owner and its eight neighbours; a hazard is
            // replayed only when its mask overlaps this union.
            int biomes = 0;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    biomes |= palettes.get(new ChunkPos(owner.x + dx, owner.z + dz));
                }
            }
            for (Hazard hazard : approval.hazards()) {
                if ((biomes & hazard.biomeMask()) == 0) {
                    continue;
                }
                random.setFeatureSeed(seed, hazard.index(), hazard.step());
                // Null means the rarity filter dropped the feature for this chunk, so it cannot
                // obstruct.
                BlockPos raw_origin = earlyOrigin(hazard.placed(), random, origin);
                if (raw_origin == null) {
                    continue;
                }
                // Lava lakes draw a height of 3 to 322 from the same random. Rolls that land below
                // pavement - 8 are ignored. With pavement 70, rolls 0 to 58 skip.
                if (hazard.undergroundLava() && random.nextIntBetweenInclusive(0, 319) + 3
                        < pavement - 8) {
                    continue;
                }
                int reach = hazard.reach();
                // Covers origin ± reach inclusive, with exclusive east and south edges, to match
                // the surface rectangles.
                var possible = new CapitalSiteGrading.Rect(raw_origin.getX() - reach,
                        raw_origin.getZ() - reach, raw_origin.getX() + reach + 1,
                        raw_origin.getZ() + reach + 1);
                // One possible overlap with any surface rejects the whole site.
                if (surfaces.stream().anyMatch(possible::intersects)) {
                    return "natural_airfield_seeded_decoration_may_obstruct";
                }
            }
        }
        // ChunkPos.asLong packs two ints, here block x and z. The set spans all surfaces, so
        // overlapping margins are checked and counted once.
        Set<Long> columns = new HashSet<>();
        for (var surface : surfaces) {
            var support = surface.expand(FLAT_MARGIN);
            if (!terrain.territory(support)) {
                return "natural_airfield_clearance_crosses_territory";
            }
            for (int z = support.north(); z < support.south(); z++) {
                for (int x = support.west(); x < support.east(); x++) {
                    if (columns.add(ChunkPos.asLong(x, z))) {
                        if (columns.size() > MAX_TERRAIN_COLUMNS) {
                            return "natural_airfield_clearance_survey_limit";
                        }
                        // The top must equal pavement or pavement - 1, and the planner must
                        // certify that column's natural band at that top.
                        int top = terrain.top(x, z);
                        if (top < pavement - 1 || top > pavement
                                || !terrain.certifiedNaturalBand(x, z, top)) {
                            return "natural_airfield_needs_flat_undisturbed_foundation_or_approach";
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns a bit mask for each owner chunk and its neighbours, or an empty map on the size cap,
     * on incomplete geography, or on any sample outside the audited biomes. Each 4-block column is
     * sampled once at the surface and eleven times deep.
     */
    private static Map<ChunkPos, Integer> auditedBiomeVolume(
            Structure.GenerationContext context, GarsaVexConfig config, EarthGeoData data,
            Set<ChunkPos> owners) {
        Set<ChunkPos> palettes = new HashSet<>();
        for (ChunkPos owner : owners) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    palettes.add(new ChunkPos(owner.x + dx, owner.z + dz));
                }
            }
        }
        // Each chunk holds 16 quart columns, since 4 × 4 columns of 4 blocks fill its 16 × 16
        // area.
        if (palettes.size() * 16 > MAX_BIOME_QUART_COLUMNS) {
            return Map.of();
        }
        var source = context.biomeSource();
        var noise = context.randomState().sampler();
        Map<ChunkPos, Integer> result = new HashMap<>();
        for (ChunkPos pos : palettes) {
            int mask = 0;
            for (int z = pos.getMinBlockZ(); z < pos.getMinBlockZ() + 16; z += 4) {
                for (int x = pos.getMinBlockX(); x < pos.getMinBlockX() + 16; x += 4) {
                    // Checks the centre of the quart column; coverage scaled by influence must
                    // reach full weight.
                    if (!data.contains(x + 2, z + 2)
                            || data.coverage(x + 2.5D, z + 2.5D) * config.influence() < 1.0D) {
                        return Map.of();
                    }
                    // getNoiseBiome takes quart coordinates, so y 18 samples block height 72, and
                    // the loop below samples blocks -64 to -24.
                    int surface = biomeBit(source.getNoiseBiome(x >> 2, 18, z >> 2, noise));
                    if (surface == 0) {
                        return Map.of();
                    }
                    mask |= surface;
                    for (int y = -16; y <= -6; y++) {
                        int deep = biomeBit(source.getNoiseBiome(x >> 2, y, z >> 2, noise));
                        if (deep == 0) {
                            return Map.of();
                        }
                        mask |= deep;
                    }
                }
            }
            result.put(pos, mask);
        }
        return result;
    }

    /**
     * A holder without a registry key, or with a key outside the audited set, gives 0.
     */
    private static int biomeBit(Holder<Biome> entry) {
        return entry.unwrapKey()
                .map(key -> AUDITED_BIOMES.getOrDefault(key.location().toString(), 0))
                .orElse(0);
    }

    /**
     * Replays only the leading modifiers: an optional rarity filter, then the in-square spread
     * that verifyRegistry required. Returns the first spread position, drawn from the reseeded
     * random in modifier order.
     */
    private static BlockPos earlyOrigin(PlacedFeature placed, WorldgenRandom random,
            BlockPos origin) {
        List<PlacementModifier> modifiers = placed.placement();
        int index = modifiers.getFirst().type() == PlacementModifierType.RARITY_FILTER ? 1 : 0;
        if (index == 1 && modifiers.getFirst().getPositions(null, random, origin).findFirst()
                .isEmpty()) {
            return null;
        }
        // The in-square spread yields one position, so findFirst is expected to find a value.
        return modifiers.get(index).getPositions(null, random, origin).findFirst().orElseThrow();
    }

    /**
     * Any IOException, hash failure or runtime error, such as a missing manifest key or a codec
     * parse failure, is logged at info level and becomes a cached rejection.
     */
    private static RegistryApproval verifyRegistry(Structure.GenerationContext context) {
        try (InputStream input = NaturalAirfieldClearance.class.getResourceAsStream(MANIFEST)) {
            if (input == null) {
                throw new IOException("Missing natural airfield registry manifest");
            }
            // Reads one byte past the 24,576-byte bound so an oversized manifest is detected
            // rather than truncated.
            byte[] bytes = input.readNBytes(24_577);
            if (bytes.length > 24_576) {
                throw new IOException("Natural airfield registry manifest exceeds its bound");
            }
            JsonObject manifest = JsonParser
                    .parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!manifest.get("native_version").getAsString().equals("1.21.1")) {
                throw new IOException("Unknown audited native feature version");
            }
            var access = context.registryAccess();
            var biomes = access.registryOrThrow(Registries.BIOME);
            var placed = access.registryOrThrow(Registries.PLACED_FEATURE);
            var configured = access.registryOrThrow(Registries.CONFIGURED_FEATURE);
            var ops = access.createSerializationContext(JsonOps.INSTANCE);
            // Only noise-based generators expose the settings and per-biome feature lists used
            // below.
            if (!(context.chunkGenerator() instanceof NoiseBasedChunkGenerator generator)) {
                throw new IOException("Unknown native chunk generator");
            }
            var settings = generator.generatorSettings();
            // An unregistered settings holder throws here and ends in the catch as a rejection.
            String settingsId = settings.unwrapKey().orElseThrow().location().toString();
            JsonElement settingsPin = manifest.getAsJsonObject("noise_settings_sha256")
                    .get(settingsId);
            if (settingsPin == null || !matchesSurface(ops,
                    settings.value().surfaceRule(), settingsId, settingsPin.getAsString())) {
                throw new IOException("Unreviewed native surface rule " + settingsId);
            }
            JsonObject biomePins = manifest.getAsJsonObject("biome_sha256");
            // The biome pins must name exactly the audited biomes, no more and no fewer.
            if (!biomePins.keySet().equals(AUDITED_BIOMES.keySet())) {
                throw new IOException("Incomplete native biome audit");
            }
            for (var entry : biomePins.entrySet()) {
                if (!matches(ops, Biome.DIRECT_CODEC,
                        biomes.get(ResourceLocation.parse(entry.getKey())), "biome",
                        entry.getKey(), entry.getValue().getAsString())) {
                    throw new IOException("Changed native biome " + entry.getKey());
                }
            }
            for (var entry : manifest.getAsJsonObject("placed").entrySet()) {
                if (!matches(ops, PlacedFeature.DIRECT_CODEC,
                        placed.get(ResourceLocation.parse(entry.getKey())), "placed_feature",
                        entry.getKey(), entry.getValue().getAsString())) {
                    throw new IOException("Changed native placed feature " + entry.getKey());
                }
            }
            for (var entry : manifest.getAsJsonObject("configured").entrySet()) {
                if (!matches(ops, ConfiguredFeature.DIRECT_CODEC,
                        configured.get(ResourceLocation.parse(entry.getKey())),
                        "configured_feature", entry.getKey(), entry.getValue().getAsString())) {
                    throw new IOException("Changed native configured feature " + entry.getKey());
                }
            }
            // Sorting features over every possible biome gives the per-step lists and index
            // mapping that decoration seeding uses, so Hazard.index matches the real pass.
            var indexed = FeatureSorter.buildFeaturesPerStep(
                    List.copyOf(context.biomeSource().possibleBiomes()),
                    biome -> generator.getBiomeGenerationSettings(biome).features(), true);
            List<Hazard> hazards = new ArrayList<>();
            for (var hazardous : HAZARDOUS_REACH.entrySet()) {
                var feature = placed.get(ResourceLocation.parse(hazardous.getKey()));
                if (feature == null) {
                    throw new IOException("Missing native hazard feature " + hazardous.getKey());
                }
                List<PlacementModifier> modifiers = feature.placement();
                if (modifiers.isEmpty()) {
                    throw new IOException("Missing initial native feature modifiers");
                }
                // Requires the same modifier layout that earlyOrigin assumes: an optional leading
                // rarity filter, then IN_SQUARE.
                int index = modifiers.getFirst().type() == PlacementModifierType.RARITY_FILTER
                        ? 1 : 0;
                if (modifiers.size() <= index
                        || modifiers.get(index).type() != PlacementModifierType.IN_SQUARE) {
                    throw new IOException("Unreviewed initial native modifiers for "
                            + hazardous.getKey());
                }
                // A feature may appear in several steps, so one Hazard is recorded for each step
                // where an audited biome carries it.
                for (int step = 0; step < indexed.size(); step++) {
                    var item = indexed.get(step);
                    if (!item.features().contains(feature)) {
                        continue;
                    }
                    int biomeMask = 0;
                    for (var audited : AUDITED_BIOMES.entrySet()) {
                        Biome biome = biomes.get(ResourceLocation.parse(audited.getKey()));
                        var features = biome.getGenerationSettings().features();
                        // A biome can have fewer step lists than the sorted total, so shorter
                        // lists are guarded.
                        if (step < features.size() && features.get(step).stream()
                                .anyMatch(entry -> entry.value().equals(feature))) {
                            biomeMask |= audited.getValue();
                        }
                    }
                    if (biomeMask != 0) {
                        hazards.add(new Hazard(feature, step,
                                item.indexMapping().applyAsInt(feature),
                                hazardous.getValue(), biomeMask,
                                hazardous.getKey()
                                        .equals("minecraft:lake_lava_underground")));
                    }
                }
            }
            return new RegistryApproval(List.copyOf(hazards), "");
        } catch (IOException | NoSuchAlgorithmException | RuntimeException error) {
            GarsaVex.LOGGER.info(
                    "Natural starter airfields require the reviewed native feature registry: {}",
                    error.getMessage());
            return new RegistryApproval(List.of(),
                    "natural_airfield_unreviewed_native_feature_registry");
        }
    }

    /**
     * False for a null value, a key outside the minecraft namespace, a malformed hash, a missing
     * or oversized resource, or a hash mismatch. Otherwise it decodes the reference and compares
     * both values re-encoded to JSON, so layout differences in the file do not count.
     */
    private static <T> boolean matches(RegistryOps<JsonElement> ops, Codec<T> codec,
            T actual, String type, String key, String sha) throws IOException,
            NoSuchAlgorithmException {
        if (actual == null || !key.matches("minecraft:[a-z0-9_/]+") || !sha.matches("[a-f0-9]{64}")) {
            return false;
        }
        // The key pattern allows only lowercase letters, digits, underscores and slashes.
        String path = "/data/minecraft/worldgen/" + type + "/"
                + key.substring("minecraft:".length()) + ".json";
        try (InputStream native_file = PlacedFeature.class.getResourceAsStream(path)) {
            if (native_file == null) {
                return false;
            }
            byte[] bytes = native_file.readNBytes(65_537);
            if (bytes.length > 65_536 || !HexFormat.of().formatHex(MessageDigest.getInstance(
                    "SHA-256").digest(bytes)).equals(sha)) {
                return false;
            }
            T reference = codec.parse(ops, JsonParser.parseString(
                    new String(bytes, StandardCharsets.UTF_8))).getOrThrow();
            return codec.encodeStart(ops, actual).getOrThrow()
                    .equals(codec.encodeStart(ops, reference).getOrThrow());
        }
    }

    /**
     * Works like matches, but reads a bundled garsavex noise settings file and compares only its
     * surface_rule field with the live rule.
     */
    private static boolean matchesSurface(RegistryOps<JsonElement> ops, SurfaceRules.RuleSource actual,
            String key, String sha) throws IOException, NoSuchAlgorithmException {
        // Only these garsavex noise settings names are accepted.
        if (!key.matches("garsavex:global_(217|326|543)_v[679]")) {
            return false;
        }
        String path = "/data/garsavex/worldgen/noise_settings/"
                + key.substring("garsavex:".length()) + ".json";
        try (InputStream input = NaturalAirfieldClearance.class.getResourceAsStream(path)) {
            if (input == null) {
                return false;
            }
            // Reads one byte past the bound so a file over the limit fails the check.
            byte[] bytes = input.readNBytes(MAX_NOISE_SETTINGS_BYTES + 1);
            if (bytes.length > MAX_NOISE_SETTINGS_BYTES || !HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes)).equals(sha)) {
                return false;
            }
            var surfaceRule = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("surface_rule");
            var codec = SurfaceRules.RuleSource.CODEC;
            var reference = codec.parse(ops, surfaceRule).getOrThrow();
            return codec.encodeStart(ops, actual).getOrThrow()
                    .equals(codec.encodeStart(ops, reference).getOrThrow());
        }
    }
}
