/*
 * Applies a new-world options file when a dedicated server creates a world with a current Earth
 * preset, then logs a one-time summary once the world is running. applyNewWorld rejects non-empty
 * generator settings and resolves options from the file against the preset's config. It then
 * checks integrations, builds a reconfigured biome source and dimensions, and records a marker of
 * what it did. summary consumes that marker, so a save not created in this run reports itself as
 * existing. serverStopped clears the marker on dedicated servers.
 */
package garsavex.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavex.GarsaVex;
import garsavex.compat.EarthIntegrationSettings;
import garsavex.config.CapitalVillageConfig;
import garsavex.config.GarsaVexConfig;
import garsavex.config.EarthWorldCreationOptions;
import garsavex.config.GeographicStructureConfig;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.GeographicDataPreflight;
import garsavex.worldgen.boundary.EarthCircumnavigation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Month;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelResource;

/** Applies Vanilla Earth's server-owned new-world file; existing saves ignore it entirely. */
public final class DedicatedEarthCreation {
    /**
     * Describes the latest creation: whether file options were applied, and whether a creation
     * file was involved.
     */
    private record CreationMarker(
            String preset, String worldName, boolean optionsApplied, boolean filePresent) {}

    /**
     * Shared by applyNewWorld, summary and serverStopped; null means no world was created since
     * the last summary or stop.
     */
    private static final AtomicReference<CreationMarker> NEW_WORLD = new AtomicReference<>();

    /**
     * Current presets and their scales. Both earth and earth_326 map to 326, and any other
     * garsavex preset is treated as legacy or custom.
     */
    private static final Map<String, Integer> CURRENT = Map.of(
            "garsavex:earth", 326,
            "garsavex:earth_543", 543,
            "garsavex:earth_326", 326,
            "garsavex:earth_217", 217);

    private DedicatedEarthCreation() {
    }

    public static void serverStopped(MinecraftServer server) {
        if (server.isDedicatedServer()) NEW_WORLD.set(null);
    }

    public static Path creationFile() {
        return GarsaVex.configDirectory().resolve("vanilla-earth-world.json");
    }

    /**
     * Legacy or custom Earth presets are left unchanged. A current Earth preset that does not
     * resolve to an Earth noise generator fails instead of falling back to vanilla terrain.
     */
    public static WorldDimensions applyNewWorld(
            String requested,
            String generatorSettings,
            boolean master,
            String worldName,
            RegistryAccess registries,
            WorldDimensions selected) {
        // Non-Earth presets pass through untouched and leave the marker as it was.
        if (requested == null || !requested.startsWith("garsavex:")) return selected;
        Integer scale = CURRENT.get(requested);
        Path file = creationFile();
        // A garsavex preset missing from CURRENT keeps its own config, and the marker records that
        // options were not applied.
        if (scale == null) {
            NEW_WORLD.set(new CreationMarker(requested, worldName, false, Files.exists(file)));
            GarsaVex.LOGGER.info(
                    "Vanilla Earth selected registered legacy/custom preset {}; its profile is preserved. "
                            + "New-world options at {} are ignored.",
                    requested, file);
            return selected;
        }

        // Runs before the generator check, so stray generator settings fail even for a preset that
        // would also fail below.
        rejectGeneratorSettings(generatorSettings);
        if (selected.overworld() instanceof NoiseBasedChunkGenerator noise
                && noise.getBiomeSource() instanceof EarthBiomeSource original) {
            // These steps run in this order so the geographic preflight sees the fully resolved
            // config before any source or dimension is built. Any failure throws, and no marker is
            // recorded for this attempt.
            EarthServerCreationSettings.Loaded loaded = EarthServerCreationSettings.read(file);
            EarthWorldCreationOptions model = resolve(requested, original.config(), master, loaded.settings());
            GarsaVexConfig resolved = model.applyTo(original.config());
            GeographicDataPreflight.validate(resolved);
            // Integrations come from the file when it names them, otherwise from the preset's
            // biome source.
            EarthIntegrationSettings integrations = loaded.settings().integrations()
                    .orElse(original.integrations());
            // Any enabled integration that is not available on a dedicated server stops creation
            // with an exception.
            for (EarthIntegrationSettings.Option option : EarthIntegrationSettings.Option.values()) {
                if (option.enabled(integrations) && !option.dedicatedAvailable()) {
                    throw new IllegalStateException("Optional integration " + option.key()
                            + " requires the tested Fabric mod version " + option.version());
                }
            }
            EarthBiomeSource source = original.withConfig(resolved)
                    .withNaturalistPolicy(loaded.settings().geographicNaturalistAnimals())
                    .withIntegrations(integrations);
            WorldDimensions result = EarthCircumnavigation.configure(
                    registries,
                    selected,
                    source,
                    loaded.settings().circumnavigation());
            // Recorded only after configure succeeds; filePresent here means the options were
            // actually read from the file.
            NEW_WORLD.set(new CreationMarker(
                    requested, worldName, true, loaded.fromFile()));
            if (loaded.fromFile()) {
                GarsaVex.LOGGER.info("Vanilla Earth applied new-world creation options from {} (SHA256 {}).",
                        file, loaded.sourceSha256());
            }
            return result;
        }

        // Reached when a current preset's overworld is not a noise generator with an
        // EarthBiomeSource.
        throw new IllegalStateException("Vanilla Earth preset " + requested
                + " did not resolve to its geographic native noise generator. Restore the complete matching "
                + "JAR/datapack; vanilla terrain was not substituted.");
    }

    /**
     * Builds options only for an exact registered preset. For garsavex:earth, the base config must
     * have scale 326, survival version 2 and reference month 7, otherwise this throws. Regional
     * villages turn on only when the file asks for them and the base config has regional data.
     * Geographic structures fall back to the base config when the file leaves them out.
     */
    static EarthWorldCreationOptions resolve(
            String requested,
            GarsaVexConfig base,
            boolean master,
            EarthServerCreationSettings parsed) {
        Integer scale = CURRENT.get(requested);
        if (scale == null || base.scale() != scale
                || base.survivalVersion() != 2
                || base.climate().referenceMonth() != 7) {
            throw new IllegalStateException("Vanilla Earth cannot create " + requested
                    + ": its scale/current profile/July climate does not match the registered release preset. "
                    + "Restore the matching preset; no profile was coerced.");
        }
        boolean regionalProfile =
                EarthWorldCreationOptions.regionalDataAvailable(base);
        return new EarthWorldCreationOptions(
                scale,
                parsed.capitalVillages(),
                parsed.ordinaryVillages(),
                master,
                regionalProfile && parsed.regionalVillages(),
                parsed.geographicStructures()
                        .orElse(base.villages().geographicStructures()));
    }

    /**
     * Null or blank text counts as {} and passes. Malformed JSON, or a non-object such as [],
     * fails the object parse and is rethrown with guidance. A parsed object with any field, such
     * as {"scale":543}, also throws.
     */
    static void rejectGeneratorSettings(String text) {
        JsonObject object;
        try {
            object = JsonParser.parseString(text == null || text.isBlank() ? "{}" : text)
                    .getAsJsonObject();
        } catch (RuntimeException failure) {
            throw new IllegalStateException("Vanilla Earth requires generator-settings={} for a current "
                    + "Earth preset. Use config/vanilla-earth-world.json for village choices.", failure);
        }
        if (!object.entrySet().isEmpty()) {
            throw new IllegalStateException("Vanilla Earth does not read Earth options from server.properties "
                    + "generator-settings. Remove those fields (use generator-settings={}), choose scale "
                    + "with level-type, and put village booleans in config/vanilla-earth-world.json. No "
                    + "vanilla fallback was applied.");
        }
    }

    /**
     * Empty for null or for any preset not in CURRENT; garsavex:earth_217 gives 217.
     */
    static OptionalInt currentScale(String requested) {
        Integer value = requested == null ? null : CURRENT.get(requested);
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    /**
     * Only dedicated servers log. getAndSet consumes the marker even when the Overworld is not
     * Earth, so any later call reports an existing world.
     */
    public static void summary(MinecraftServer server) {
        if (!server.isDedicatedServer()) return;
        CreationMarker marker = NEW_WORLD.getAndSet(null);
        ServerLevel world = server.overworld();
        if (!(world.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource source)) {
            return;
        }
        GarsaVexConfig config = source.config();
        // The saved generate-structures flag is the master switch: every effective value logged
        // below is false when it is false.
        boolean master = server.getWorldData().worldGenOptions().generateStructures();
        // A null marker means the world was loaded, not created, in this run. Otherwise
        // optionsApplied separates a current preset from a legacy or custom one, and filePresent
        // separates the file from built-in defaults.
        String origin = marker == null
                ? "existing saved world (new-world creation file ignored)"
                : marker.optionsApplied
                ? marker.filePresent ? "new-world creation file" : "new-world recommended defaults (file absent)"
                : "new-world registered legacy/custom preset (creation file ignored)";
        CapitalVillageConfig village = config.villages();
        // A capital start counts as effective only when it is selected, allowed by the master flag
        // and newCapitalStartsEnabled is set. Month.of throws for a month outside 1 to 12. Wrap
        // policy 1 is logged as the cylinder, and any other value as bounded.
        GarsaVex.LOGGER.info(
                "Vanilla Earth world='{}' directory={} settingsSource={} scale=1:{} "
                        + "profile[survival={},biome={},coast={},hydrology={}] "
                        + "capitalVillages[selected={},effective={}] ordinaryVillages[selected={},effective={}] "
                        + "generateStructures(saved)={} climateReference={} (static generation reference) topology={}",
                server.getWorldData().getLevelName(), server.getWorldPath(LevelResource.ROOT),
                origin, config.scale(),
                config.survivalVersion(), config.biomeVersion(), config.coastVersion(),
                config.hydrologyVersion(), village.enabled(),
                master && village.enabled() && village.newCapitalStartsEnabled(),
                village.ordinaryVillages(), master && village.ordinaryVillages(), master,
                Month.of(config.climate().referenceMonth()),
                config.wrapPolicy() == 1 ? "east_west_cylinder_v1" : "bounded");
        // The regional and geographic-structure lines appear only when their policy version is
        // above zero.
        if (village.regional().policyVersion() > 0) {
            GarsaVex.LOGGER.info(
                    "Vanilla Earth regional capital villages: policy={} selected={} effective={}",
                    village.regional().policyVersion(),
                    village.regional().enabled(),
                    master && village.regional().enabled()
                            && village.newCapitalStartsEnabled());
        }
        // Capitals that are selected while new starts are disabled are reported as the preserved
        // old profile, and the save is left unchanged.
        if (village.anyCapitalEnabled() && !village.newCapitalStartsEnabled()) {
            GarsaVex.LOGGER.info("Vanilla Earth is preserving the old construction profile. Existing settlements "
                    + "are kept and no new geographic capital starts will be generated in this save.");
        }
        GeographicStructureConfig geography = village.geographicStructures();
        if (geography.policyVersion() > 0) {
            GarsaVex.LOGGER.info(
                    "Vanilla Earth geographic structures: policy={} selected={} effective={} disabledCategories={}",
                    geography.policyVersion(), geography.enabled(), master && geography.enabled(),
                    geography.disabledCategories());
        }
        // For a world not created in this run, the file is only checked for existence and is never
        // parsed.
        if (marker == null && Files.exists(creationFile())) {
            GarsaVex.LOGGER.info("Existing Vanilla Earth world retains its saved scale and generation choices; {} "
                    + "is ignored without parsing. To apply new choices, stop the server, back up this world, "
                    + "and choose a new unused level-name directory.", creationFile());
        }
    }
}
