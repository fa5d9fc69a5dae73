/*
 * Connects the Earth cylinder to the Exotic Worlds API. configure rebuilds the Overworld, Nether
 * and End stems with fresh noise generators and, when wrapping is enabled, gives them X-axis loop
 * spans: the Overworld from the layout's chunk bounds, the Nether from those bounds scaled down by
 * 8, and the End from a fixed width. verify later checks that each saved dimension's shape still
 * matches those spans. sampleWithFold hands the sampler to GenerationProbe.withFold.
 */
package garsavex.worldgen.boundary;

import com.exoticworlds.api.v1.ExoticWorldsApi;
import com.exoticworlds.api.v1.ToroidalShape;
import com.exoticworlds.api.v1.gen.GenerationProbe;
import com.exoticworlds.api.v1.option.GenerationOptions;
import com.exoticworlds.api.v1.option.WorldOption;
import com.exoticworlds.api.v1.option.WorldOptions;
import com.exoticworlds.api.v1.shape.LoopSpans;
import com.exoticworlds.api.v1.shape.ShapeDimensions;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import garsavex.worldgen.EarthBiomeSource;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

/**
 * Exotic-Worlds-specific layer. Every bound, Nether ratio, and End extent is derived from
 * GarsaVex's canonical layout before presets are built or serialized.
 */
final class ExoticEarthShape {
  private static final Direction.Axis X = Direction.Axis.X;
  private static final Direction.Axis Z = Direction.Axis.Z;
  private static final int END_WIDTH_CHUNKS = 256;
  /**
   * Codec.intRange(0, 1) limits the stored value to 0 or 1, and the default is 0; configure writes
   * 1 only when wrapping is enabled.
   */
  private static final WorldOption<Integer> POLICY =
      new WorldOption<>("vanilla_earth_cylinder", 120, Codec.intRange(0, 1), 0);

  private ExoticEarthShape() {}

  static void register() {
    WorldOptions.register(POLICY);
  }

  static WorldDimensions configure(RegistryAccess registries, WorldDimensions dimensions,
      EarthBiomeSource source, boolean enabled) {
    // Copying the whole map keeps any other stems unchanged; only the three stems in the loop are
    // replaced.
    HashMap<ResourceKey<LevelStem>, LevelStem> stems = new HashMap<>(dimensions.dimensions());
    for (ResourceKey<LevelStem> key : List.of(LevelStem.OVERWORLD, LevelStem.NETHER, LevelStem.END)) {
      // A missing Overworld, Nether or End stem makes orElseThrow fail here, before any stem is
      // replaced.
      LevelStem old = dimensions.get(key).orElseThrow();
      if (!(old.generator() instanceof NoiseBasedChunkGenerator noise)) {
        throw new IllegalStateException("The three native Vanilla Earth dimension generators must use Minecraft noise");
      }
      // The Overworld gets the source with its wrap policy set to match enabled and the preset
      // chosen by settings; the Nether and End get new generators built from their own biome
      // source and settings.
      NoiseBasedChunkGenerator clean = key.equals(LevelStem.OVERWORLD)
          ? new NoiseBasedChunkGenerator(source.withConfig(source.config().withWrapPolicy(enabled ? 1 : 0)),
              registries.registryOrThrow(Registries.NOISE_SETTINGS)
                  .getHolderOrThrow(EarthCircumnavigation.settings(source, enabled)))
          : new NoiseBasedChunkGenerator(noise.getBiomeSource(), noise.generatorSettings());
      stems.put(key, new LevelStem(old.type(), clean));
    }
    WorldDimensions clean = new WorldDimensions(stems);
    // When wrapping is disabled, the result carries no loop spans or generation options.
    if (!enabled) return clean;

    EarthCylinderLayout layout = EarthCylinderLayout.forScale(source.config().scale());
    // Example: with maxBlockX 20480, the chunk span is -1280 to 1280. verify expects the Nether at
    // -160 to 160, which is maxChunkX / 8. The 128-block alignment keeps this division exact.
    LoopSpans overworld = LoopSpans.of(X, layout.minChunkX(), layout.maxChunkX());
    // The climate option is looked up by its key rather than by a typed constant, so the unchecked
    // cast is needed. If no option has that key, this throws.
    @SuppressWarnings("unchecked")
    WorldOption<Object> climateOption = (WorldOption<Object>) WorldOptions.all().stream()
        .filter(option -> option.key().equals("climate_compression"))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Exotic Worlds has no registered climate-compression option"));
    GenerationOptions options = disableClimateCompression(
        GenerationOptions.DEFAULT.with(POLICY, 1), climateOption);
    return ShapeDimensions.withSpans(clean, overworld, overworld.scaledDown(8),
        LoopSpans.ofWidth(X, END_WIDTH_CHUNKS), options);
  }

  /**
   * Binding T to the option's own value type lets the parsed false be passed to with without a
   * cast.
   */
  private static <T> GenerationOptions disableClimateCompression(GenerationOptions options, WorldOption<T> option) {
    // The value is parsed by the option's registered codec, so it is typed by its own API.
    T disabled = option.codec().parse(JsonOps.INSTANCE, new JsonPrimitive(false))
        .getOrThrow();
    return options.with(option, disabled);
  }

  static void verify(ServerLevel overworld, EarthCylinderLayout layout) {
    MinecraftServer server = overworld.getServer();
    expectShape(overworld, layout.minChunkX(), layout.maxChunkX());
    expectShape(server.getLevel(Level.NETHER), layout.netherMinChunkX(), layout.netherMaxChunkX());
    // The 256-chunk End width gives the expected span -128 to 128.
    expectShape(server.getLevel(Level.END), -END_WIDTH_CHUNKS / 2, END_WIDTH_CHUNKS / 2);
  }

  static void sampleWithFold(ServerLevel world, Runnable sampler) {
    GenerationProbe.withFold(world, sampler);
  }

  private static void expectShape(ServerLevel world, int min, int max) {
    if (world == null) {
      throw new IllegalStateException("Vanilla Earth cylinder dimension is missing");
    }
    // If the saved shape is not a ToroidalShape, this cast throws ClassCastException.
    ToroidalShape shape = (ToroidalShape) ExoticWorldsApi.shapeOf(world)
        .orElseThrow(() -> new IllegalStateException("The saved Vanilla Earth cylinder is missing Exotic Worlds shape data"));
    // The shape must loop on X but not on Z, split per axis, and keep local indices, with X chunk
    // bounds equal to the expected span; any mismatch throws and names the dimension.
    if (!shape.loops(X) || shape.loops(Z) || !shape.decomposesPerAxis()
        || !shape.preservesLocalIndices()
        || shape.minChunk(X) != min || shape.maxChunk(X) != max) {
      throw new IllegalStateException("Vanilla Earth cylinder dimension does not match its saved bounds: "
          + world.dimension().location());
    }
  }
}
