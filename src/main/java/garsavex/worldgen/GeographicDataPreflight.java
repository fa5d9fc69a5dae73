/*
 * Builds the list of datasets a saved configuration needs, chosen by its biome and hydrology
 * versions, climate dataset and village settings, then loads each one in list order. The first
 * runtime failure stops the loop and is rethrown as an IllegalStateException naming that dataset's
 * kind, identity and scale. load() maps each kind string to its dataset's require call and, for
 * some kinds, a further validation step.
 */
package garsavex.worldgen;

import garsavex.config.GarsaVexConfig;
import garsavex.geo.EarthGeoData;
import garsavex.geo.GeographicEcosystems;
import garsavex.geo.GeographicEnvironment;
import garsavex.geo.GeographicHydrology;
import garsavex.geo.GeographicMonthlyClimate;
import garsavex.geo.GeographicMountains;
import garsavex.geo.RiverWidthPolicy;
import garsavex.worldgen.structures.CapitalDataset;
import garsavex.worldgen.structures.GeographicStructureRegions;
import garsavex.worldgen.structures.RegionalCapitalDataset;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Validates every geographic dataset a saved world depends on. */
public final class GeographicDataPreflight {
    private GeographicDataPreflight() {}

    /**
     * kind is the key load() switches on, so each new kind needs a matching case there; scale is
     * read only by the coastline, freshwater and freshwater selection loaders.
     */
    record Requirement(String kind, String identity, double scale) {}

    /** Returns the immutable list of datasets required by one saved configuration. */
    static List<Requirement> requirements(GarsaVexConfig config) {
        ArrayList<Requirement> result = new ArrayList<>();
        result.add(new Requirement("coastline", config.datasetId(), config.scale()));
        // Version thresholds are cumulative, so biome version 11 adds environment, mountains,
        // ecosystems and freshwater.
        if (config.biomeVersion() >= 3) result.add(new Requirement("environment",
                config.environmentId(), config.scale()));
        if (config.biomeVersion() >= 5) result.add(new Requirement("mountains",
                config.mountainId(), config.scale()));
        // An empty climate dataset id means no monthly climate dataset is required.
        if (!config.climate().datasetId().isEmpty()) result.add(new Requirement("monthly climate",
                config.climate().datasetId(), config.scale()));
        if (config.biomeVersion() >= 10) result.add(new Requirement("ecosystems",
                config.ecosystemId(), config.scale()));
        if (config.biomeVersion() >= 11) result.add(new Requirement("freshwater",
                config.hydrologyId(), config.scale()));
        // Shares the hydrology id with the freshwater entry but is loaded through
        // RiverWidthPolicy.
        if (config.hydrologyVersion() >= 2) result.add(new Requirement("freshwater selection",
                config.hydrologyId(), config.scale()));
        if (config.villages().anyCapitalEnabled()) {
            result.add(new Requirement("capital countries",
                    config.villages().datasetId(), config.scale()));
        }
        if (config.villages().regional().enabled()) {
            result.add(new Requirement("regional capitals",
                    config.villages().regional().datasetId(), config.scale()));
        }
        if (config.villages().geographicStructures().enabled()) {
            // Thrown while the list is built, outside the load loop, so it reaches the caller of
            // validate without the wrapping message.
            if (config.biomeVersion() < 11 || config.influence() != 1.0) {
                throw new IllegalStateException("Geographic structure policy "
                        + "1 requires the full geographic ecosystem and freshwater profiles");
            }
            // Uses the same village dataset id as the capital countries entry.
            result.add(new Requirement("geographic structure regions",
                    config.villages().datasetId(), config.scale()));
        }
        // The copy is immutable, so callers cannot add or remove requirements.
        return List.copyOf(result);
    }

    /** Validates all datasets needed by the current saved configuration. */
    public static void validate(GarsaVexConfig config) {
        // Delegates to the overload that takes a loader, which lets package code substitute its
        // own per-requirement check.
        validate(config, GeographicDataPreflight::load);
    }

    static void validate(GarsaVexConfig config, Consumer<Requirement> loader) {
        // The coastline entry is always first, so it is checked before any dataset listed after
        // it.
        for (Requirement requirement : requirements(config)) {
            try {
                loader.accept(requirement);
            } catch (RuntimeException failure) {
                throw new IllegalStateException("Vanilla Earth cannot start this saved geographic world: "
                        + "required " + requirement.kind() + " dataset "
                        + requirement.identity() + " at scale 1:"
                        + config.scale() + " is missing, corrupt or incompatible. "
                        + "Reinstall the complete matching Vanilla Earth JAR; retain "
                        + "the saved scale and dataset IDs. No terrain fallback or migration was applied.", failure);
            }
        }
    }

    /**
     * Cases must match the kind strings produced by requirements(); an unmatched kind throws, and
     * validate wraps that like any other load failure.
     */
    private static void load(Requirement requirement) {
        switch (requirement.kind()) {
            // Coastline also validates its transport, while environment, mountains and monthly
            // climate validate their dependencies.
            case "coastline" -> EarthGeoData.require(requirement.identity(), requirement.scale()).validateTransport();
            case "environment" -> GeographicEnvironment.require(requirement.identity()).validateDependencies();
            case "mountains" -> GeographicMountains.require(requirement.identity()).validateDependencies();
            case "monthly climate" -> GeographicMonthlyClimate.require(requirement.identity()).validateDependencies();
            case "ecosystems" -> GeographicEcosystems.require(requirement.identity());
            case "freshwater" -> GeographicHydrology.require(requirement.identity(), requirement.scale());
            case "freshwater selection" -> RiverWidthPolicy.require(requirement.identity(), requirement.scale());
            case "capital countries" -> CapitalDataset.require(requirement.identity());
            case "regional capitals" -> RegionalCapitalDataset.require(requirement.identity());
            case "geographic structure regions" -> {
                // The country dataset must be supported before it is loaded as a capital dataset.
                if (!GeographicStructureRegions.supportsCountryDataset(requirement.identity()))
                    throw new IllegalArgumentException("Geographic structure regions require a supported "
                            + "country dataset");
                CapitalDataset.require(requirement.identity());
            }
            default -> throw new IllegalArgumentException("Unknown geographic prerequisite "
                    + requirement.kind());
        }
    }
}
