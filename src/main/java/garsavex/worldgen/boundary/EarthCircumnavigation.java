package garsavex.worldgen.boundary;

import garsavex.GarsaVex;
import garsavex.worldgen.EarthBiomeSource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

/**
 * The versioned identity and eligibility boundary for the optional Vanilla Earth
 * cylinder. Worlds that do not wrap never reach Exotic Worlds' geometry machinery.
 */
public final class EarthCircumnavigation {
  public static final String DEPENDENCY_ID = "exotic_worlds";
  public static final String SUPPORTED_VERSION = "1.4.6";
  private EarthCircumnavigation() {}

  public static boolean available() {
    // Only an exact version string match counts; a missing mod or any other version reads as
    // unavailable.
    return GarsaVex.modVersion(DEPENDENCY_ID).filter(SUPPORTED_VERSION::equals).isPresent();
  }

  /** Registers the cylinder option only when the exact dependency version is installed. */
  public static void register() {
    // ExoticEarthShape uses Exotic Worlds types, so it is reached only after the version check
    // passes.
    if (available()) ExoticEarthShape.register();
  }

  public static boolean supports(NoiseBasedChunkGenerator generator, EarthBiomeSource source) {
    // The cylinder requires survival v2 and hydrology v2 together with the matching preset.
    return source.config().survivalVersion() == 2
        && source.config().hydrologyVersion() == 2
        && generator.generatorSettings().unwrapKey()
            .map(key -> key.equals(settings(source, source.config().wrapPolicy() == 1)))
            .orElse(false);
  }

  public static WorldDimensions configure(RegistryAccess registries, WorldDimensions dimensions,
      EarthBiomeSource source, boolean enabled) {
    if (!(dimensions.overworld() instanceof NoiseBasedChunkGenerator noise)) {
      throw new IllegalStateException("Circumnavigation requires the current Vanilla Earth noise preset");
    }
    // Turning wrapping off must remove the dependency immediately, but a resumed wrapping
    // stem remains a dependency world and must continue through the same typed gate.
    boolean previouslyWrapped = noise.getBiomeSource() instanceof EarthBiomeSource current
        && current.config().wrapPolicy() != 0;
    // A stem that was wrapped still goes through the dependency check even when wrapping is being
    // turned off.
    if (!enabled && !previouslyWrapped) {
      // A disabled generation must not carry a leftover optional-mod generator or fold API.
      return dimensions.replaceOverworldGenerator(registries,
          new NoiseBasedChunkGenerator(source, noise.generatorSettings()));
    }
    requireDependency();
    // This checks the stem's current biome source and preset, not the new source being applied.
    if (!supports(noise, (EarthBiomeSource) noise.getBiomeSource())) {
      throw new IllegalStateException("Choose a current Vanilla Earth preset for circumnavigation");
    }
    return ExoticEarthShape.configure(registries, dimensions, source, enabled);
  }

  /** Selects the noise preset for the source's scale, wrapping or not. */
  static ResourceKey<NoiseGeneratorSettings> settings(EarthBiomeSource source, boolean wrapping) {
    // For example, scale 100 with wrapping gives garsavex:global_100_cylinder_v3, and without
    // wrapping gives global_100_v15; the int cast truncates, so 100.7 picks the same preset as
    // 100.
    return ResourceKey.create(Registries.NOISE_SETTINGS,
        ResourceLocation.fromNamespaceAndPath("garsavex", "global_"
        + (int) source.config().scale() + (wrapping ? "_cylinder_v3" : "_v15")));
  }

  public static void verify(ServerLevel world, EarthBiomeSource source) {
    // Non-wrapping worlds carry no optional-mod state.
    if (source.config().wrapPolicy() == 0) return;
    requireDependency();
    // The layout is rebuilt from the saved scale, so the saved shapes must match the spans
    // configure derived from that same scale.
    ExoticEarthShape.verify(world, EarthCylinderLayout.forScale(source.config().scale()));
  }

  /** Runs density and fluid sampling inside Exotic Worlds' fold scope when the world wraps. */
  public static void sampleWithFold(ServerLevel world, Runnable sampler) {
    // Non-Earth worlds and worlds with wrap policy 0 run the sampler directly and never need the
    // dependency.
    if (world.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource source
        && source.config().wrapPolicy() != 0) {
      requireDependency();
      ExoticEarthShape.sampleWithFold(world, sampler);
    } else {
      sampler.run();
    }
  }

  private static void requireDependency() {
    if (!available()) {
      throw new IllegalStateException("This Vanilla Earth cylinder requires Exotic Worlds 1.4.6"
          + " for Minecraft 1.21.1 on the server and all joining clients");
    }
  }
}
