/*
 * Reads and edits Vanilla Earth settings on the world creation screen by inspecting and replacing
 * the overworld chunk generator held in WorldCreationUiState. A world counts as Earth only while
 * the overworld's biome source is an EarthBiomeSource. Its config, naturalist policy and
 * integrations are all read from that biome source. Edits build a new biome source and swap the
 * generator through updateDimensions, going through circumnavigation configuration when the wrap
 * policy is nonzero. Most setters throw when no Earth preset with a noise-based generator is
 * selected.
 */
package garsavex.client.creation;

import garsavex.GarsaVex;
import garsavex.compat.EarthIntegrationSettings;
import garsavex.config.CapitalSettlementConfig;
import garsavex.config.GarsaVexConfig;
import garsavex.config.EarthWorldCreationOptions;
import garsavex.wildlife.NaturalistCompatibility;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.boundary.EarthCircumnavigation;

import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public final class EarthCreationContext {
	private final WorldCreationUiState creator;

	public EarthCreationContext(WorldCreationUiState creator) {
		this.creator = creator;
	}

	public static EarthCreationContext of(CreateWorldScreen screen) {
		// The screen's UI state must implement EarthCreationOwner, or this cast throws
		// ClassCastException.
		return ((EarthCreationOwner) screen.getUiState()).garsavex$creationContext();
	}

	public WorldCreationUiState creator() {
		return creator;
	}

	/**
	 * Empty whenever the overworld biome source is not an EarthBiomeSource, so every query below
	 * reports false or legacy for non-Earth presets.
	 */
	public Optional<GarsaVexConfig> savedConfig() {
		return biomeSource().map(EarthBiomeSource::config);
	}

	private Optional<EarthBiomeSource> biomeSource() {
		ChunkGenerator generator = creator.getSettings().selectedDimensions().overworld();
		return generator.getBiomeSource() instanceof EarthBiomeSource source ? Optional.of(source) : Optional.empty();
	}

	public boolean isEarth() {
		return savedConfig().isPresent();
	}

	/**
	 * An empty result for an Earth world is what selectScale treats as a restored legacy profile.
	 */
	public Optional<EarthWorldCreationOptions> options() {
		return savedConfig().flatMap(config -> EarthWorldCreationOptions.fromSaved(
			config, creator.isGenerateStructures()));
	}

	public boolean capitalAvailable() {
		return savedConfig().map(EarthWorldCreationOptions::capitalDataAvailable).orElse(false);
	}

	public boolean regionalAvailable() {
		return savedConfig().map(EarthWorldCreationOptions::regionalDataAvailable).orElse(false);
	}

	/**
	 * Changing scale switches to a different preset, which replaces the generator. The wildlife,
	 * integration and circumnavigation choices are therefore read first and put back afterwards.
	 * Picking the current scale changes nothing.
	 */
	public void selectScale(int scale) {
		EarthWorldCreationOptions next = options()
			.orElseThrow(() -> new IllegalStateException(
				"Restored legacy profile requires an explicit reset before changing its options"))
			.withScale(scale);
		if (next.scale() != options().orElseThrow().scale()) {
			boolean wildlife = geographicNaturalist();
			boolean circumnavigation = circumnavigation();
			EarthIntegrationSettings integrations = integrations();
			selectCurrentPreset(next);
			if (wildlife) {
				setGeographicNaturalist(true);
			}
			// Integrations with policyVersion 0 are not carried over to the new preset.
			if (integrations.policyVersion() > 0) {
				setIntegrations(integrations);
			}
			if (circumnavigation) {
				setCircumnavigation(true);
			}
		}
	}

	public void capital(boolean enabled) {
		apply(options().orElseThrow().withCapitalVillages(enabled));
	}

	public void ordinary(boolean enabled) {
		apply(options().orElseThrow().withOrdinaryVillages(enabled));
	}

	public void regional(boolean enabled) {
		apply(options().orElseThrow().withRegionalVillages(enabled));
	}

	public void geographicStructures(boolean enabled) {
		EarthWorldCreationOptions selected = options().orElseThrow();
		apply(selected.withGeographicStructures(selected.geographicStructures().withEnabled(enabled)));
	}

	public void structures(boolean enabled) {
		creator.setGenerateStructures(enabled);
	}

	public boolean geographicNaturalist() {
		return biomeSource().map(source -> source.naturalistPolicy() > 0).orElse(false);
	}

	public EarthIntegrationSettings integrations() {
		return biomeSource().map(EarthBiomeSource::integrations)
			.orElse(EarthIntegrationSettings.LEGACY);
	}

	/**
	 * Enabling an option whose tested dependency is missing throws; disabling is always allowed.
	 */
	public void setIntegration(EarthIntegrationSettings.Option option, boolean enabled) {
		if (enabled && !option.available()) {
			throw new IllegalStateException("Missing tested dependency for " + option.key());
		}
		setIntegrations(option.set(integrations(), enabled));
	}

	private void setIntegrations(EarthIntegrationSettings settings) {
		ChunkGenerator generator = creator.getSettings().selectedDimensions().overworld();
		if (generator instanceof NoiseBasedChunkGenerator noise
			&& noise.getBiomeSource() instanceof EarthBiomeSource source) {
			EarthBiomeSource updated = source.withIntegrations(settings);
			// When withIntegrations returns the same instance, the generator is left untouched.
			if (updated != source) {
				replaceGenerator(updated, noise);
			}
			return;
		}
		throw new IllegalStateException("Select a Vanilla Earth preset to change optional integrations");
	}

	public boolean circumnavigation() {
		// Only wrap policy 1 counts as enabled.
		return savedConfig().map(config -> config.wrapPolicy() == 1).orElse(false);
	}

	public boolean circumnavigationAvailable() {
		// Requires the feature to be available globally, a noise-based Earth overworld, and
		// support from EarthCircumnavigation for that generator and source.
		return EarthCircumnavigation.available()
			&& creator.getSettings().selectedDimensions().overworld() instanceof NoiseBasedChunkGenerator noise
			&& noise.getBiomeSource() instanceof EarthBiomeSource source
			&& EarthCircumnavigation.supports(noise, source);
	}

	public void setCircumnavigation(boolean enabled) {
		EarthBiomeSource source = biomeSource().orElseThrow();
		creator.updateDimensions((registries, dimensions) ->
			EarthCircumnavigation.configure(registries, dimensions, source, enabled));
	}

	public boolean geographicNaturalistAvailable() {
		// Also requires survival version 2 in the saved config.
		return NaturalistCompatibility.supported()
			&& savedConfig().map(config -> config.survivalVersion() == 2).orElse(false);
	}

	public void setGeographicNaturalist(boolean enabled) {
		ChunkGenerator generator = creator.getSettings().selectedDimensions().overworld();
		if (generator instanceof NoiseBasedChunkGenerator noise
			&& noise.getBiomeSource() instanceof EarthBiomeSource source) {
			EarthBiomeSource updated = source.withNaturalistPolicy(enabled);
			if (updated != source) {
				replaceGenerator(updated, noise);
			}
			return;
		}
		throw new IllegalStateException("Select a Vanilla Earth preset to change geographic wildlife");
	}

	public void recommended() {
		selectCurrentPreset(EarthWorldCreationOptions.RECOMMENDED);
	}

	public void useNativeVillageTemplates() {
		// Reapplies the current options, which rebuilds the config through applyTo. This is
		// skipped for non-Earth worlds and for a legacy settlement config.
		if (savedConfig().filter(config -> !config.villages().settlement().equals(CapitalSettlementConfig.LEGACY))
			.isPresent()) {
			options().ifPresent(this::apply);
		}
	}

	private void selectCurrentPreset(EarthWorldCreationOptions next) {
		Registry<WorldPreset> registry = creator.getSettings().worldgenLoadContext()
			.registryOrThrow(Registries.WORLD_PRESET);
		ResourceKey<WorldPreset> key = ResourceKey.create(
			Registries.WORLD_PRESET,
			ResourceLocation.fromNamespaceAndPath(GarsaVex.MOD_ID, "earth_" + next.scale()));
		// For example, scale 4 looks up garsavex:earth_4; a missing preset throws.
		Holder.Reference<WorldPreset> preset = registry.getHolder(key).orElseThrow(() ->
			new IllegalStateException("Required Vanilla Earth preset is not available: " + key.location()));
		creator.setWorldType(new WorldCreationUiState.WorldTypeEntry(preset));
		// apply runs after the world type switch, so it edits the newly selected preset's
		// generator.
		apply(next);
	}

	private void apply(EarthWorldCreationOptions next) {
		ChunkGenerator generator = creator.getSettings().selectedDimensions().overworld();
		if (generator instanceof NoiseBasedChunkGenerator noise
			&& noise.getBiomeSource() instanceof EarthBiomeSource source) {
			// The generator is replaced only when applyTo changes the config. The structures flag
			// is set in either case.
			GarsaVexConfig config = next.applyTo(source.config());
			if (!config.equals(source.config())) {
				replaceGenerator(source.withConfig(config), noise);
			}
			creator.setGenerateStructures(next.generateStructures());
			return;
		}
		throw new IllegalStateException("The selected Vanilla Earth profile does not use the supported native noise generator");
	}

	private void replaceGenerator(EarthBiomeSource source, NoiseBasedChunkGenerator original) {
		// A nonzero wrap policy goes through circumnavigation configuration with wrapping on.
		// Otherwise a new generator keeps the original noise settings, and only the overworld is
		// replaced.
		if (source.config().wrapPolicy() != 0) {
			creator.updateDimensions((registries, dimensions) ->
				EarthCircumnavigation.configure(registries, dimensions, source, true));
		} else {
			NoiseBasedChunkGenerator replacement = new NoiseBasedChunkGenerator(source, original.generatorSettings());
			creator.updateDimensions((registries, dimensions) ->
				dimensions.replaceOverworldGenerator(registries, replacement));
		}
	}
}
